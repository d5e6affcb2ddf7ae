// Stand-in for the event bus library's bus class a: the app only takes its shared instance.
package com.squareup.a;

public class a {
    public static final a a = new a();
}
