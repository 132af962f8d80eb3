/*
 * The callback the host activity gets with a tapped contact's name and id.
 */
package app.contacts;

import android.os.Bundle;

public interface OnContactSelectedListener {
    void onContactSelected(Bundle bundle);
}
