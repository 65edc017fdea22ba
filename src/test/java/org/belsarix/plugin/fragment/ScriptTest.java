/*
 * Base class for the fragment tests. Before each test it enters an interpreted Rhino Context,
 * starts a FragmentActivity, and evaluates the hooks() helper into one shared scope; after each
 * test it empties the static bridge registry and leaves the Context. Subclasses build fragments by
 * evaluating script, add them to the activity's content view, and read back which hooks ran.
 */
package org.belsarix.plugin.fragment;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test as a script host does: a Rhino Context entered, interpreted, on the main thread,
 * and a FragmentActivity to add fragments to. hooks(name, more) makes a script object whose hooks
 * each push their name (and a plain first argument) onto its "ran" array.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScriptTest {
  /**
   * Object(arg) lets primitive booleans, numbers and strings be told apart from everything else:
   * those are recorded as hook(arg), and any other argument as the bare name. Keys in more are
   * copied last, so they replace defaults, and a null value leaves that hook unset. onCreateView
   * needs a container, so fragments must be added into a view.
   */
  private static final String HOOKS = """
      importPackage(Packages.org.belsarix.plugin.fragment);
      importClass(Packages.android.widget.TextView);
      var recorded = ["init", "onCreate", "onViewCreated", "onActivityCreated", "onViewStateRestored",
        "onStart", "onResume", "onPause", "onStop", "onSaveInstanceState", "onDestroyView",
        "onDestroy", "onDetach", "onCreateOptionsMenu", "onPrepareOptionsMenu", "onOptionsMenuClosed",
        "onDestroyOptionsMenu", "onCreateContextMenu", "onConfigurationChanged", "onHiddenChanged",
        "onLowMemory", "onMultiWindowModeChanged", "onPictureInPictureModeChanged",
        "onPrimaryNavigationFragmentChanged", "onAttachFragment", "onActivityResult",
        "onRequestPermissionsResult", "setEnterTransition", "setExitTransition"];
      function hooks(name, more) {
        var script = { name: name, ran: [] };
        recorded.forEach(function (hook) {
          script[hook] = function (arg) {
            var plain = Object(arg);
            var shown = plain instanceof Boolean || plain instanceof Number || plain instanceof String;
            this.ran.push(shown ? hook + "(" + arg + ")" : hook);
          };
        });
        script.onCreateView = function (inflater, container) {
          this.ran.push("onCreateView");
          var view = new TextView(container.getContext());
          view.setText(this.name);
          return view;
        };
        for (var key in more) script[key] = more[key];
        return script;
      }
      """;

  protected Context cx;
  protected Scriptable scope;
  protected ActivityController<FragmentActivity> controller;
  protected FragmentActivity activity;

  @Before
  public void enter() {
    cx = Context.enter();
    cx.setOptimizationLevel(-1);
    scope = new ImporterTopLevel(cx);
    controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    activity = controller.get();
    eval(HOOKS);
  }

  @After
  public void exit() {
    // The registry is static, so clearing it keeps one test's ids and bridges out of the next.
    FragmentBridgeManager.clearBridges();
    Context.exit();
  }

  protected Object eval(String script) {
    return cx.evaluateString(scope, script, "test", 1, null);
  }

  protected JsFragment fragment(String script) {
    // Evaluation yields a wrapped Java object; jsToJava unwraps it to the JsFragment.
    return (JsFragment) Context.jsToJava(eval(script), JsFragment.class);
  }

  protected JsFragment add(JsFragment fragment) {
    // commitNow runs the transaction immediately, so the fragment is attached and brought up to
    // the activity's resumed state before add returns.
    activity.getSupportFragmentManager().beginTransaction()
        .add(android.R.id.content, fragment).commitNow();
    return fragment;
  }

  /** The hooks that ran since the last call, in order. */
  protected String ran(JsFragment fragment) {
    // splice(0) removes and returns every entry, so each call reports only the hooks since the
    // previous call and leaves the array empty.
    var taken = ScriptableObject.callMethod((Scriptable) fragment.get("ran"), "splice", new Object[] {0});
    return (String) ScriptableObject.callMethod((Scriptable) taken, "join", new Object[] {" "});
  }
}
