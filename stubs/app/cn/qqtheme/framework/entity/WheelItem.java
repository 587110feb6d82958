// Replacement for a helper library no registry serves, written from its callers: an entry of a
// WheelView, shown by its name.
package cn.qqtheme.framework.entity;

public interface WheelItem {
    String getName();
}
