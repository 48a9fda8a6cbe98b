// Stand-in for the Media5 SCE engine library (not served), which the call engine's Android
// integration initialises with the application context. The stand-in engine needs nothing from it.
package media5.m5t.sce.demo;

import android.content.Context;

public class CSceDemoLibrary {
    public static void a(Context context) {
    }
}
