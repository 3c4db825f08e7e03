// Stand-in for the UI engine's host activity, which would show the app's screen; here a plain Activity.
package host

import android.app.Activity

open class HostActivity : Activity()
