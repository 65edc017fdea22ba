/*
 * Wraps an androidx Fragment so a JavaScript object drives it. Most lifecycle, menu, transition
 * and permission callbacks run Fragment's own code and then call the same-named script function
 * through a FragmentBridge. The scripted constructor creates, registers and attaches a bridge at
 * once. The no-argument constructor, used by FragmentBridgeManager.createFragment, leaves the
 * bridge null until onAttach fetches it by the "id" argument. Methods that return values ask the
 * script first and fall back to Fragment's answer when it gives none.
 */
package org.belsarix.plugin.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * Fragment 包装类
 */

public class JsFragment extends Fragment {
  /**
   * Assigned only on the onAttach lookup path; the scripted constructor leaves it at -1 and keeps
   * the id in the bundle and bridge instead.
   */
  public Integer id = -1;
  public FragmentBridge bridge = null;
  public FragmentScriptable mFragmentScriptable = null;
  /**
   * When true, the script's onCreate and onStart are skipped, so they run only for a fresh start.
   */
  public Boolean isRestored = false;

  public JsFragment() {
  }

  public JsFragment(Scriptable scriptable) {
    this(FragmentBridgeManager.generateId(), scriptable);
  }

  public JsFragment(Integer id, Scriptable scriptable) {
    this.bridge = new FragmentBridge(id, scriptable);
    FragmentBridgeManager.registerBridge(bridge);

    var bundle = new Bundle();
    bundle.putInt("id", id);
    // The id in the arguments survives re-creation, which lets onAttach find the bridge again.
    setArguments(bundle);

    bridge.attachFragment(this);

    // Created after the bridge is set, because FragmentScriptable reads fragment.bridge on every
    // access.
    mFragmentScriptable = new FragmentScriptable(this);

    Log.d("JsFragment", "JsFragment: scriptable: " + scriptable);
    Log.d("JsFragment", "JsFragment: id: " + id);
    Log.d("JsFragment", "JsFragment: this:" + mFragmentScriptable);
  }

  public void start(JsFragment fragment) {
    // Hands another fragment to the script's own start function, which decides how it is shown.
    this.bridge.call("start", fragment);
  }

  public Object startFragmentForResult(Object fragment, Scriptable argv, int requestCode) {
    return this.bridge.call("startFragmentForResult", fragment, argv, requestCode);
  }

  public Scriptable getScriptable() {
    return mFragmentScriptable;
  }

  public Object get(String name) {
    return mFragmentScriptable.get(name);
  }

  public void put(String name, Object value) {
    // Routes the write through FragmentScriptable.put, so the value lands on the script object or
    // its prototype chain rather than on the wrapper.
    mFragmentScriptable.put(name, bridge.getScriptable(), value);
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // A bridge already set by the scripted constructor means nothing needs looking up.
    if(bridge != null) {
      return;
    }
    // Provisional, because onCreate recomputes it from the saved state. Example: a fragment from
    // createFragment gets true here, then onCreate with null state sets it to false, so the
    // script's onCreate runs.
    isRestored = true;

    id = getArguments().getInt("id", -1);
    Log.d("JsFragment", "onAttach: " + id);
    // After the process was killed no bridge is registered under this id; an empty script stands in.
    bridge = FragmentBridgeManager.getBridge(id);
    if(bridge == null) {
      // This fallback is not registered with the manager, and its empty object has no functions,
      // so every script call on it finds nothing and returns null.
      bridge = new FragmentBridge(id, new NativeObject());
    }
    Log.d("JsFragment", "onAttach: bridge: " + bridge);
    bridge.attachFragment(this);

    // Rebuilt so that `this` in script calls resolves through the bridge just found.
    mFragmentScriptable = new FragmentScriptable(this);
    Log.d("JsFragment", "onAttach: FragmentScriptable: " + mFragmentScriptable);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Saved state means the framework re-created this fragment, so the script's onCreate is
    // skipped.
    isRestored = savedInstanceState != null;
    if(!isRestored) {
      this.bridge.callSync("onCreate", savedInstanceState);
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.bridge.callSync("onViewCreated", view, savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Like the other lifecycle forwards, Fragment's code runs first and the script is notified
    // after, with script errors only logged.
    this.bridge.callSync("onDestroy");
  }

  @Override
  public void onResume() {
    super.onResume();
    this.bridge.callSync("onResume");
  }

  @Override
  public void onPause() {
    super.onPause();
    this.bridge.callSync("onPause");
  }

  @Override
  public void onStart() {
    super.onStart();

    // Skipped for restored fragments, mirroring onCreate.
    if(!isRestored) {
      this.bridge.callSync("onStart");
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Gives the script this fragment before it builds its view; an error from init is only logged.
    this.bridge.callSync("init", this);
    
    View view = null;

    try {
      // Null when the script defines no onCreateView, which leaves the fragment without a view.
      view = this.bridge.call("onCreateView", inflater, container, savedInstanceState);
    } catch (Exception e) {
      Log.e("JsFragment", "onCreateView: " + e.toString());

      // Any failure, including a script result that is not a View and so fails the cast, yields an
      // empty container with a fresh id.
      var emptyView = new FrameLayout(requireContext());
      emptyView.setId(View.generateViewId());
      return emptyView;
    }

    Log.d("JsFragment", "onCreateView: view: " + view);

    return view;
  }

  public void onStop() {
    super.onStop();
    this.bridge.callSync("onStop");
  }

  @Nullable
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // Returns the script's value directly, or null when it has none, without consulting Fragment's
    // own version.
    return this.bridge.call("onCreateAnimation", transit, enter, nextAnim);
  }

  @Nullable
  @Override
  public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
    return this.bridge.call("onCreateAnimator", transit, enter, nextAnim);
  }

  @Override
  public boolean onContextItemSelected(@NonNull MenuItem item) {
    // Without a result from the script, Fragment's own answer is given.
    Boolean handled = this.bridge.call("onContextItemSelected", item);
    return handled != null ? handled : super.onContextItemSelected(item);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // Without a result from the script, Fragment's own answer is given.
    Boolean handled = this.bridge.call("onOptionsItemSelected", item);
    return handled != null ? handled : super.onOptionsItemSelected(item);
  }

  @Override
  public @NonNull LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
    // Without a result from the script, Fragment's own inflater is given.
    LayoutInflater inflater = this.bridge.call("onGetLayoutInflater", savedInstanceState);
    return inflater != null ? inflater : super.onGetLayoutInflater(savedInstanceState);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    this.bridge.callSync("onConfigurationChanged", newConfig);
  }

  @Override
  public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v,
      @Nullable ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    this.bridge.callSync("onCreateContextMenu", menu, v, menuInfo);
  }

  @Override
  public void onDestroyOptionsMenu() {
    super.onDestroyOptionsMenu();
    this.bridge.callSync("onDestroyOptionsMenu");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.bridge.callSync("onDestroyView");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.bridge.callSync("onDetach");
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    this.bridge.callSync("onCreateOptionsMenu", menu, inflater);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    this.bridge.callSync("onHiddenChanged", hidden);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    this.bridge.callSync("onLowMemory");
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    super.onMultiWindowModeChanged(isInMultiWindowMode);
    this.bridge.callSync("onMultiWindowModeChanged", isInMultiWindowMode);
  }

  @Override
  public void onOptionsMenuClosed(@NonNull Menu menu) {
    super.onOptionsMenuClosed(menu);
    this.bridge.callSync("onOptionsMenuClosed", menu);
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    this.bridge.callSync("onPictureInPictureModeChanged", isInPictureInPictureMode);
  }

  @Override
  public void onPrepareOptionsMenu(@NonNull Menu menu) {
    super.onPrepareOptionsMenu(menu);
    this.bridge.callSync("onPrepareOptionsMenu", menu);
  }

  @Override
  public void onPrimaryNavigationFragmentChanged(boolean isPrimaryNavigationFragment) {
    super.onPrimaryNavigationFragmentChanged(isPrimaryNavigationFragment);
    this.bridge.callSync("onPrimaryNavigationFragmentChanged", isPrimaryNavigationFragment);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // The script sees outState after Fragment has written its own state and may add entries to it.
    this.bridge.callSync("onSaveInstanceState", outState);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    this.bridge.callSync("onViewStateRestored", savedInstanceState);
  }

  @Nullable
  public Object getEnterTransition() {
    // Example: a script without getEnterTransition yields null here, so Fragment's stored value,
    // as kept by setEnterTransition, is returned.
    var transition = this.bridge.call("getEnterTransition");
    return transition != null ? transition : super.getEnterTransition();
  }

  @Nullable
  public Object getExitTransition() {
    var transition = this.bridge.call("getExitTransition");
    return transition != null ? transition : super.getExitTransition();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    this.bridge.callSync("onActivityResult", requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    this.bridge.callSync("onRequestPermissionsResult", requestCode, permissions, grantResults);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.bridge.callSync("onActivityCreated", savedInstanceState);
  }

  @Override
  public void onAttachFragment(@NonNull Fragment childFragment) {
    super.onAttachFragment(childFragment);
    this.bridge.callSync("onAttachFragment", childFragment);
  }

  @Override
  public void onInflate(@NonNull Activity activity, @NonNull AttributeSet attrs, @Nullable Bundle savedInstanceState) {
    super.onInflate(activity, attrs, savedInstanceState);
    this.bridge.callSync("onInflate", activity, attrs, savedInstanceState);
  }

  @Nullable
  public Object getReenterTransition() {
    var transition = this.bridge.call("getReenterTransition");
    return transition != null ? transition : super.getReenterTransition();
  }

  @Nullable
  public Object getReturnTransition() {
    var transition = this.bridge.call("getReturnTransition");
    return transition != null ? transition : super.getReturnTransition();
  }

  @Override
  public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, @Nullable Bundle savedInstanceState) {
    super.onInflate(context, attrs, savedInstanceState);
    this.bridge.callSync("onInflate", context, attrs, savedInstanceState);
  }

  @Nullable
  public Object getSharedElementEnterTransition() {
    var transition = this.bridge.call("getSharedElementEnterTransition");
    return transition != null ? transition : super.getSharedElementEnterTransition();
  }

  @Nullable
  public Object getSharedElementReturnTransition() {
    var transition = this.bridge.call("getSharedElementReturnTransition");
    return transition != null ? transition : super.getSharedElementReturnTransition();
  }

  @Override
  public void setEnterTransition(@Nullable Object transition) {
    super.setEnterTransition(transition);
    // Fragment stores the value first, so the getters' fallback sees it, and then the script is
    // told.
    this.bridge.callSync("setEnterTransition", transition);
  }

  @Override
  public void setExitTransition(@Nullable Object transition) {
    super.setExitTransition(transition);
    this.bridge.callSync("setExitTransition", transition);
  }

  @Override
  public void setReturnTransition(@Nullable Object transition) {
    super.setReturnTransition(transition);
    this.bridge.callSync("setReturnTransition", transition);
  }

  @Override
  public void setReenterTransition(@Nullable Object transition) {
    super.setReenterTransition(transition);
    this.bridge.callSync("setReenterTransition", transition);
  }

  @Override
  public void setSharedElementEnterTransition(@Nullable Object transition) {
    super.setSharedElementEnterTransition(transition);
    this.bridge.callSync("setSharedElementEnterTransition", transition);
  }

  @Override
  public void setSharedElementReturnTransition(@Nullable Object transition) {
    super.setSharedElementReturnTransition(transition);
    this.bridge.callSync("setSharedElementReturnTransition", transition);
  }

  @Override
  public boolean getAllowEnterTransitionOverlap() {
    // When the script has no such function, unboxing the null result throws NullPointerException,
    // and the catch turns that into Fragment's default.
    try {
      return this.bridge.call("getAllowEnterTransitionOverlap");
    } catch (Exception e) {
      return super.getAllowEnterTransitionOverlap();
    }
  }

  @Override
  public boolean getAllowReturnTransitionOverlap() {
    try {
      return this.bridge.call("getAllowReturnTransitionOverlap");
    } catch (Exception e) {
      return super.getAllowReturnTransitionOverlap();
    }
  }

  public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
    try {
      // Uses the same fallback as the overlap getters: with no boolean from the script, Fragment
      // decides.
      return this.bridge.call("shouldShowRequestPermissionRationale", permission);
    } catch (Exception e) {
      return super.shouldShowRequestPermissionRationale(permission);
    }
  }

  /**
   * 监听事件
   * @param name 事件名称
   * @param listener js listener 监听函数
   */
  public Object on(String name, Object listener) {
    // Event registration is left entirely to the script's on function, and its result is returned
    // unchanged.
    return this.bridge.call("on", name, listener);
  }

  public Object once(String name, Object listener) {
    return this.bridge.call("once", name, listener);
  }

  public void emit(String name, Object... args) {
    // The varargs reach the script as one array: emit("ready", 1, 2) calls the script's emit with
    // "ready" and a Java array holding 1 and 2.
    this.bridge.call("emit", name, args);
  }
}
