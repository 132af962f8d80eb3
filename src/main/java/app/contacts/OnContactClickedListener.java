/*
 * The callback a parent fragment gets when a contact row is tapped.
 */
package app.contacts;

public interface OnContactClickedListener {
    void onContactClicked(int i);
}
