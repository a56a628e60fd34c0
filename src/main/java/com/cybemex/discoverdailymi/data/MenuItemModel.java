package com.cybemex.discoverdailymi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A row of the drawer, the bottom navigation or the settings page, made from a MenuItem of the
 * screen content, with the state the screens change (selection, expansion, visibility).
 */
public class MenuItemModel implements Parcelable, Cloneable {
    private Long id;
    private String title;
    private Long parentId;
    private ArrayList<Long> dependency = new ArrayList<>();
    private String categoryType;
    private String cellType;
    private String displayName;
    private String pageType;
    private String action;
    private String url;
    private String icon;
    private boolean selected;
    private boolean enabled = true;
    private boolean subOption;
    private boolean show = true;
    private boolean childExpand;
    private Integer nestingLevel;
    private boolean defaultChannel;
    private boolean channelSpecific;
    private boolean closeIcon;
    private MenuItemPopUpModel menuItemPopUpModel;

    public MenuItemModel(MenuItem item) {
        id = item.getId();
        title = item.getTitle();
        categoryType = item.getCategoryType();
        cellType = item.getCellType();
        displayName = item.getDisplayName();
        pageType = item.getPageType();
        action = item.getAction();
        url = item.getUrl();
        icon = item.getIcon();
        defaultChannel = item.isDefaultChannel();
        channelSpecific = item.isChannelSpecific();
        closeIcon = item.isCloseIcon();
        menuItemPopUpModel = item.getMenuItemPopUpModel();
    }

    protected MenuItemModel(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        title = in.readString();
        parentId = (Long) in.readValue(Long.class.getClassLoader());
        in.readList(dependency, Long.class.getClassLoader());
        categoryType = in.readString();
        cellType = in.readString();
        displayName = in.readString();
        pageType = in.readString();
        action = in.readString();
        url = in.readString();
        icon = in.readString();
        boolean[] flags = new boolean[8];
        in.readBooleanArray(flags);
        selected = flags[0];
        enabled = flags[1];
        subOption = flags[2];
        show = flags[3];
        childExpand = flags[4];
        defaultChannel = flags[5];
        channelSpecific = flags[6];
        closeIcon = flags[7];
        nestingLevel = (Integer) in.readValue(Integer.class.getClassLoader());
        menuItemPopUpModel = in.readParcelable(MenuItemPopUpModel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(title);
        dest.writeValue(parentId);
        dest.writeList(dependency);
        dest.writeString(categoryType);
        dest.writeString(cellType);
        dest.writeString(displayName);
        dest.writeString(pageType);
        dest.writeString(action);
        dest.writeString(url);
        dest.writeString(icon);
        dest.writeBooleanArray(new boolean[]{selected, enabled, subOption, show, childExpand,
                defaultChannel, channelSpecific, closeIcon});
        dest.writeValue(nestingLevel);
        dest.writeParcelable(menuItemPopUpModel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MenuItemModel> CREATOR = new Creator<MenuItemModel>() {
        @Override
        public MenuItemModel createFromParcel(Parcel in) {
            return new MenuItemModel(in);
        }

        @Override
        public MenuItemModel[] newArray(int size) {
            return new MenuItemModel[size];
        }
    };

    /** A copy with its own dependency list. */
    @Override
    public MenuItemModel clone() {
        try {
            MenuItemModel copy = (MenuItemModel) super.clone();
            copy.dependency = new ArrayList<>(dependency);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public ArrayList<Long> getDependency() { return dependency; }
    public void setDependency(ArrayList<Long> dependency) { this.dependency = dependency; }
    public String getCategoryType() { return categoryType; }
    public void setCategoryType(String categoryType) { this.categoryType = categoryType; }
    public String getCellType() { return cellType; }
    public void setCellType(String cellType) { this.cellType = cellType; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getPageType() { return pageType; }
    public void setPageType(String pageType) { this.pageType = pageType; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isSubOption() { return subOption; }
    public void setSubOption(boolean subOption) { this.subOption = subOption; }
    public boolean getShow() { return show; }
    public void setShow(boolean show) { this.show = show; }
    public boolean isChildExpand() { return childExpand; }
    public void setChildExpand(boolean childExpand) { this.childExpand = childExpand; }
    public Integer getNestingLevel() { return nestingLevel; }
    public void setNestingLevel(Integer nestingLevel) { this.nestingLevel = nestingLevel; }
    public boolean isDefaultChannel() { return defaultChannel; }
    public void setDefaultChannel(boolean defaultChannel) { this.defaultChannel = defaultChannel; }
    public boolean isChannelSpecific() { return channelSpecific; }
    public void setChannelSpecific(boolean channelSpecific) { this.channelSpecific = channelSpecific; }
    public boolean isCloseIcon() { return closeIcon; }
    public void setCloseIcon(boolean closeIcon) { this.closeIcon = closeIcon; }
    public MenuItemPopUpModel getMenuItemPopUpModel() { return menuItemPopUpModel; }
    public void setMenuItemPopUpModel(MenuItemPopUpModel menuItemPopUpModel) { this.menuItemPopUpModel = menuItemPopUpModel; }
}
