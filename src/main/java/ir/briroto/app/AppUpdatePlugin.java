package ir.briroto.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered under the name the page looks for; the page calls no method of it. */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {}
