/*
 * Drives JsFragment through a real activity and fragment manager and checks, through each script's
 * "ran" record, which hooks reach the script and in what order. It covers the lifecycle, binding
 * to a bridge by id, recreation from saved state, and view fallbacks. It also covers menus,
 * animations and transitions, results and permissions, other framework events, property access
 * through the prototype chain, event forwarding, navigation, and a throwing hook.
 */
package org.belsarix.plugin.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.mozilla.javascript.Scriptable;
import org.robolectric.fakes.RoboMenu;

public class JsFragmentTest extends ScriptTest {
  /**
   * The hooks seen, in order, when a fragment is added to an already resumed activity; init comes
   * between onCreate and onCreateView.
   */
  private static final String LIFECYCLE = "onCreate init onCreateView onViewCreated onActivityCreated"
      + " onViewStateRestored onStart onResume";

  /**
   * Each hooks() script's onCreateView returns a TextView showing the script's name, so the text
   * tells which script built the view.
   */
  private static String text(JsFragment fragment) {
    return ((TextView) fragment.requireView()).getText().toString();
  }

  @Test
  public void constructorFragmentRunsTheScriptsHooks() {
    var one = add(fragment("new JsFragment(hooks('one'))"));
    var two = add(fragment("new JsFragment(42, hooks('two'))"));
    assertEquals(42, two.requireArguments().getInt("id"));
    assertSame(two, FragmentBridgeManager.getBridge(42).getFragment());
    assertEquals("one", text(one));
    assertEquals("two", text(two));
    assertNotNull(one.getLayoutInflater());
    // Ending the activity appends the teardown hooks after the startup ones in the same record.
    controller.pause().stop().saveInstanceState(new Bundle()).destroy();
    var end = " onPause onStop onSaveInstanceState onDestroyView onDestroy onDetach";
    assertEquals(LIFECYCLE + end, ran(one));
    assertEquals(LIFECYCLE + end, ran(two));
  }

  @Test
  public void createFragmentBindsToItsBridgeByIdOnAttach() {
    var one = fragment("FragmentBridgeManager.createFragment(hooks('one'))");
    var two = fragment("FragmentBridgeManager.createFragment(7, hooks('two'))");
    // createFragment gives a fragment with no bridge yet; it is bound only on attach, by looking
    // up the bridge under its id argument.
    assertNull(one.bridge);
    add(one);
    add(two);
    assertSame(FragmentBridgeManager.getBridge(one.requireArguments().getInt("id")), one.bridge);
    assertSame(FragmentBridgeManager.getBridge(7), two.bridge);
    // A freshly added fragment is not marked restored.
    assertFalse(two.isRestored);
    assertEquals("two", text(two));
    assertEquals(LIFECYCLE, ran(one));
    assertEquals(LIFECYCLE, ran(two));
  }

  @Test
  public void recreatedFragmentFindsItsScriptByIdWithoutCreateOrStart() {
    add(fragment("new JsFragment(hooks('one'))"));
    add(fragment("FragmentBridgeManager.createFragment(hooks('two'))"));
    // recreate builds a new activity, and the fragment manager restores both fragments from saved
    // state while their bridges stay registered under the same ids.
    controller.recreate();
    var fragments = controller.get().getSupportFragmentManager().getFragments();
    assertEquals(2, fragments.size());
    for (var fragment : fragments) {
      var restored = (JsFragment) fragment;
      assertTrue(restored.isRestored);
      assertEquals(restored.get("name"), text(restored));
      // The record continues the same script's array: after the old instance's teardown, the
      // restored one skips onCreate and onStart on the script.
      assertTrue(ran(restored).endsWith(
          "onDestroy onDetach init onCreateView onViewCreated onActivityCreated onViewStateRestored onResume"));
    }
    // With the registry emptied, recreated fragments find no script under their ids and end up
    // with no view.
    FragmentBridgeManager.clearBridges();
    controller.recreate();
    for (var fragment : controller.get().getSupportFragmentManager().getFragments()) {
      assertNull(fragment.getView());
    }
  }

  @Test
  public void failingOrMissingOnCreateViewGivesPlaceholderOrNoView() {
    var throwing = add(fragment("new JsFragment(hooks('a', { onCreateView: function () { throw 'no'; } }))"));
    var notView = add(fragment("new JsFragment(hooks('b', { onCreateView: function () { return 'text'; } }))"));
    var missing = add(fragment("new JsFragment(hooks('c', { onCreateView: null }))"));
    // A throwing or non-View onCreateView yields an empty FrameLayout that has been given an id,
    // while a null hook leaves the fragment with no view at all.
    for (var fragment : new JsFragment[] {throwing, notView}) {
      var view = (FrameLayout) fragment.requireView();
      assertEquals(0, view.getChildCount());
      assertNotEquals(View.NO_ID, view.getId());
    }
    assertNull(missing.getView());
  }

  @Test
  public void menuHooksReachTheScript() {
    // This one also shows an options menu but has no onOptionsItemSelected, so the "menu"
    // fragment's answer decides each selection.
    add(fragment("new JsFragment(hooks('plain', { init: function (f) { f.setHasOptionsMenu(true); } }))"));
    var fragment = add(fragment("new JsFragment(hooks('menu', {"
        + " init: function (f) { f.setHasOptionsMenu(true); },"
        + " onOptionsItemSelected: function (item) { return item.getItemId() == 1; },"
        + " onContextItemSelected: function (item) { this.ran.push('context ' + item.getItemId()); return true; } }))"));
    // Drains the startup hooks so the final assertion sees only menu events.
    ran(fragment);
    var menu = new RoboMenu(activity);
    var panel = Window.FEATURE_OPTIONS_PANEL;
    // Creates, prepares and closes the options panel through the activity; item 1 makes the script
    // return true and item 2 false.
    assertTrue(activity.onCreatePanelMenu(panel, menu));
    activity.onPreparePanel(panel, null, menu);
    assertTrue(activity.onMenuItemSelected(panel, menu.add(0, 1, 0, "yes")));
    assertFalse(activity.onMenuItemSelected(panel, menu.add(0, 2, 0, "no")));
    activity.onPanelClosed(panel, menu);
    // Once the fragment stops showing an options menu, building the panel again drops it and calls
    // its onDestroyOptionsMenu.
    fragment.setHasOptionsMenu(false);
    activity.onCreatePanelMenu(panel, menu);
    // Context menu path: the view is registered, building the menu calls onCreateContextMenu, and
    // selecting item 3 reaches onContextItemSelected, which records the id and returns true.
    fragment.registerForContextMenu(fragment.requireView());
    var contextMenu = new ContextMenuBuilder(activity);
    fragment.requireView().createContextMenu(contextMenu);
    assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextMenu.add(0, 3, 0, "c")));
    assertEquals("onCreateOptionsMenu onPrepareOptionsMenu onOptionsMenuClosed onDestroyOptionsMenu"
        + " onCreateContextMenu context 3", ran(fragment));
  }

  @Test
  public void animationsAndTransitionsComeFromTheScript() {
    var fragment = fragment("importPackage(Packages.android.view.animation, Packages.android.animation);"
        + " new JsFragment(hooks('anim', {"
        + " onCreateAnimation: function (transit, enter) { return enter ? new AlphaAnimation(0, 1) : null; },"
        + " onCreateAnimator: function () { return new ValueAnimator(); },"
        + " getEnterTransition: function () { return 'enter'; },"
        + " getSharedElementReturnTransition: function () { return 'shared'; },"
        + " getAllowEnterTransitionOverlap: function () { return false; },"
        + " getAllowReturnTransitionOverlap: function () { throw 'no'; } }))");
    assertTrue(fragment.onCreateAnimation(0, true, 0) instanceof AlphaAnimation);
    // The script returns null for an exit, and that null comes back as is.
    assertNull(fragment.onCreateAnimation(0, false, 0));
    assertTrue(fragment.onCreateAnimator(0, true, 0) instanceof ValueAnimator);
    assertEquals("enter", fragment.getEnterTransition());
    assertEquals("shared", fragment.getSharedElementReturnTransition());
    // The script has setter hooks but no getExitTransition, so "slide" comes back from the
    // fragment itself: a set value is both passed to the script and kept.
    fragment.setEnterTransition("fade");
    fragment.setExitTransition("slide");
    assertEquals("setEnterTransition(fade) setExitTransition(slide)", ran(fragment));
    assertEquals("slide", fragment.getExitTransition());
    var plain = fragment("new JsFragment(hooks('plain'))");
    // Without a getEnterTransition hook, the getter returns what was set.
    plain.setEnterTransition("fade");
    assertEquals("fade", plain.getEnterTransition());
    // A hook's false wins; the throwing hook yields true, the Fragment default for return overlap.
    assertFalse(fragment.getAllowEnterTransitionOverlap());
    assertTrue(fragment.getAllowReturnTransitionOverlap());
  }

  @Test
  public void resultsAndPermissionsReachTheScript() {
    var asks = add(fragment("new JsFragment(hooks('asks', {"
        + " shouldShowRequestPermissionRationale: function (permission) { return permission == 'CAMERA'; } }))"));
    var silent = add(fragment("new JsFragment(hooks('silent'))"));
    ran(asks);
    // Result and permission callbacks are recorded with their request codes, the first plain
    // argument.
    asks.onActivityResult(5, Activity.RESULT_OK, null);
    asks.onRequestPermissionsResult(6, new String[] {"CAMERA"}, new int[] {0});
    assertEquals("onActivityResult(5) onRequestPermissionsResult(6)", ran(asks));
    // The rationale answer is the script's, and false when the script has no such hook.
    assertTrue(asks.shouldShowRequestPermissionRationale("CAMERA"));
    assertFalse(asks.shouldShowRequestPermissionRationale("SMS"));
    assertFalse(silent.shouldShowRequestPermissionRationale("CAMERA"));
  }

  @Test
  public void otherEventsReachTheScript() {
    var fragment = add(fragment("new JsFragment(hooks('events'))"));
    ran(fragment);
    // Each event is raised through the activity or a transaction, so dispatch into the fragment is
    // covered too. Only plain arguments are shown, hence onConfigurationChanged and
    // onAttachFragment appear without arguments.
    activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
    activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
    activity.onLowMemory();
    activity.onMultiWindowModeChanged(true);
    activity.onPictureInPictureModeChanged(false);
    activity.getSupportFragmentManager().beginTransaction().setPrimaryNavigationFragment(fragment).commitNow();
    fragment.getChildFragmentManager().beginTransaction().add(new Fragment(), "child").commitNow();
    assertEquals("onConfigurationChanged onHiddenChanged(true) onLowMemory onMultiWindowModeChanged(true)"
        + " onPictureInPictureModeChanged(false) onPrimaryNavigationFragmentChanged(true) onAttachFragment",
        ran(fragment));
  }

  @Test
  public void scriptPropertiesFromJavaWalkThePrototypeChain() {
    var fragment = fragment("var proto = { shared: 'proto', hidden: 'proto' };"
        + " var script = Object.create(proto); script.hidden = null; new JsFragment(script)");
    // get walks the prototype chain and passes over an own null, so "hidden" reads as the
    // prototype's value.
    assertEquals("proto", fragment.get("shared"));
    assertEquals("proto", fragment.get("hidden"));
    // put writes on the script object itself, visible from script code as script.x.
    fragment.put("x", "written");
    assertEquals("written", fragment.get("x"));
    assertEquals("written", eval("script.x"));
    // With the super$ prefix, get reads the prototype's "shared"; put with the prefix writes
    // nothing to the script, and get of "super$x" still gives the own x.
    assertEquals("proto", fragment.get("super$shared"));
    fragment.put("super$x", "dropped");
    assertEquals("written", fragment.get("super$x"));
    assertEquals(false, eval("'super$x' in script"));
  }

  @Test
  public void eventsReachTheScriptsOnOnceAndEmit() {
    var fragment = fragment("new JsFragment(hooks('events', {"
        + " on: function (name, listener) { this.ran.push('on ' + name); return listener; },"
        + " once: function (name) { this.ran.push('once ' + name); return 'once'; },"
        + " emit: function (name, args) { this.ran.push('emit ' + name + ' ' + args.length + ' ' + args[1]); } }))");
    var listener = eval("(function () {})");
    // on, once and emit go to the script's functions of the same names and return their results;
    // emit's extra Java arguments arrive as one array, here of length 2.
    assertSame(listener, fragment.on("tap", listener));
    assertEquals("once", fragment.once("close", listener));
    fragment.emit("tap", 1, "two");
    assertEquals("on tap once close emit tap 2 two", ran(fragment));
  }

  @Test
  public void navigationReachesTheScript() {
    var fragment = fragment("new JsFragment(hooks('nav', {"
        + " start: function (next) { this.started = next; },"
        + " startFragmentForResult: function (next, argv, code) { return next.get('name') + argv[0] + code; } }))");
    var next = fragment("new JsFragment(hooks('next'))");
    // start hands the next fragment to the script, which stores it as "started".
    fragment.start(next);
    assertSame(next, fragment.get("started"));
    // The script joins the next fragment's name, argv[0] and the code: "next" + "go" + 5 gives
    // "nextgo5".
    assertEquals("nextgo5", String.valueOf(fragment.startFragmentForResult(next, (Scriptable) eval("['go']"), 5)));
  }

  @Test
  public void failingHookIsSwallowedAndTheCallbackGoesOn() {
    // The throwing onCreate replaces the recording one, so it leaves no entry; the fragment still
    // reaches RESUMED and every later hook runs.
    var fragment = add(fragment("new JsFragment(hooks('fails', { onCreate: function () { throw new Error('no'); } }))"));
    assertEquals(Lifecycle.State.RESUMED, fragment.getLifecycle().getCurrentState());
    assertEquals(LIFECYCLE.replace("onCreate ", ""), ran(fragment));
  }
}
