package unnamed;

public final class ActionDelegate implements ActionProcessor.ActionListener {
    private final ActionProcessor delegate;

    public ActionDelegate(ActionProcessor delegate) {
        this.delegate = delegate;
    }

    @Override
    public final ActionProcessor handle(Call call) {
        ActionProcessor.forCall(delegate, call);
        return delegate;
    }
}
