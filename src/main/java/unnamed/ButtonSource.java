package unnamed;

/**
 * A labelled control that can be fired and reports its display type.
 */
public interface ButtonSource {
    String getLabel();
    void setLabel(String newLabel);
    void trigger();
    ChannelDefaults.DisplayType getHandler();
}
