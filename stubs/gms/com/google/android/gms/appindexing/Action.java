// Stand-in for Google Play services' app-indexing Action, which no registry here serves: only the
// members that SkySatLiveActivity calls. It keeps the page's name.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public final String name;

    private Action(String name) {
        this.name = name;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(name);
    }
}
