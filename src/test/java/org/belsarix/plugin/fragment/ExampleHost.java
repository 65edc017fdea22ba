package org.belsarix.plugin.fragment;

import androidx.fragment.app.FragmentActivity;

import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example host. No script host that loads this plug-in is served, so this does the host's part
 * and no more: under Robolectric (the Android host here) it builds a FragmentActivity, enters a
 * Rhino Context in interpreted mode, puts activity and controller into the script's scope,
 * evaluates the script named by -Dscript (default example/hello.js) and prints what it returns.
 * It asserts nothing, so the test run leaves it out: README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    var controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    var path = System.getProperty("script", "example/hello.js");
    var cx = Context.enter();
    try (var reader = new FileReader(path)) {
      cx.setOptimizationLevel(-1);
      var scope = new ImporterTopLevel(cx);
      ScriptableObject.putProperty(scope, "activity", Context.javaToJS(controller.get(), scope));
      ScriptableObject.putProperty(scope, "controller", Context.javaToJS(controller, scope));
      System.out.println(Context.toString(cx.evaluateReader(scope, reader, path, 1, null)));
    } finally {
      Context.exit();
    }
  }
}
