package no.calvadex.mobile.view;

 /**
  * A callback that can be registered on {@link ContextAwareEditText}.
  */
public interface TextContextMenuItemCallback {
    /**
     * Called when a text context menu item is selected.
     *
     * @param id the menu item id, such as {@link android.R.id#selectAll}.
     * @return true to indicate you consumed the event, false to give others a chance
     */
    boolean onTextContextMenuItem(int id);
}
