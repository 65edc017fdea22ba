/*
 * Connects one fragment to a JavaScript object run by Rhino. It holds that script object, the
 * Rhino Context captured at construction, and a weak link to the fragment attached under the
 * bridge's id. Calls look a function up by name along the script object's prototype chain. They
 * run it with the script object as scope and the fragment's FragmentScriptable as `this`. callSync
 * logs and drops exceptions and ignores results, while call returns the result with Java objects
 * unwrapped and undefined mapped to null.
 */
package org.belsarix.plugin.fragment;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class FragmentBridge {
  protected final Integer id;

  private final Context mContext;
  private final Scriptable mScriptable;
  /**
   * Every entry is keyed by this bridge's own id, so the map holds at most one fragment and each
   * attachFragment replaces the previous one. The weak reference lets a discarded fragment be
   * collected while the bridge stays registered.
   */
  private final ConcurrentHashMap<Integer, WeakReference<JsFragment>> mFragments = new ConcurrentHashMap<>();

  public FragmentBridge(Integer id, Scriptable scriptable) {
    // Captures the Rhino Context bound to the calling thread, which is null when none has been
    // entered. Later calls reuse it whatever thread they run on.
    this(Context.getCurrentContext(), id, scriptable);
  }

  public FragmentBridge(Context context, Integer id, Scriptable scriptable) {
    mContext = context;

    this.id = id;

    mScriptable = scriptable;
    Log.d("FragmentBridge", "FragmentBridge created: " + mScriptable);
  }

  public Context getContext() {
    return mContext;
  }

  public Integer getId() {
    return id;
  }

  public Scriptable getScriptable() {
    return mScriptable;
  }

  /**
   * Null when nothing is attached or the fragment has been garbage-collected.
   */
  public JsFragment getFragment() {
    var ref = mFragments.get(id);
    return ref == null ? null : ref.get();
  }

  public void attachFragment(JsFragment fragment) {
    mFragments.put(id, new WeakReference<>(fragment));
  }

  public void detachFragment(JsFragment fragment) {
    // Removes by the bridge id, not by the argument, so whichever fragment is attached is dropped.
    mFragments.remove(id);
  }

  public void callSync(String method, Object... args) {
    // Null when no object in the chain has the name, and then nothing runs.
    Function func = get(method);

    if (func != null) {
      try {
        // Any exception raised here, including one thrown by the script, is logged and discarded
        // so the lifecycle callback carries on.
        func.call(mContext, mScriptable, getFragment().mFragmentScriptable, args);
      } catch (Exception e) {
        Log.e("FragmentBridge", "callSync: " + e);
      }
    }
  }

  /**
   * 调用 JS 方法
   * 
   * @param method key 字符串
   * @param args   参数
   * @return 返回值
   *
   */
  @SuppressWarnings("unchecked")
  public <T> T call(String method, Object... args) {
    Function func = get(method);

    if (func != null) {
      var ref = func.call(mContext, mScriptable, getFragment().mFragmentScriptable, args);
      // Example: a script returning a wrapped View yields the View itself, and a script returning
      // nothing yields undefined, which becomes null. Other values pass through as Rhino produced
      // them, and the cast to T is unchecked, so a wrong type fails where the caller stores the
      // result.
      if (ref instanceof NativeJavaObject) {
        // 1. 直接提供本地 java 对象
        ref = ((NativeJavaObject) ref).unwrap();
      } else if (ref instanceof Undefined) {
        ref = null;
      } 
      return (T) ref;
    }

    return null;
  }

  @SuppressWarnings("unchecked")
  private <T> T get(String method) {
    // Tries the script object first and then each prototype in turn; the first value that is
    // neither NOT_FOUND nor null wins.
    Scriptable obj = mScriptable;
    while (obj != null) {
      Object ref = ScriptableObject.getProperty(obj, method);
      if (ref == Scriptable.NOT_FOUND || ref == null) {
        // 不用特殊处理，有就处理了，没就跳过
      } else {
        Log.d("FragmentBridge", "get: method="+method+", ref="+ref+", owner="+obj.getClass().getName());
        return (T) ref;
      }

      obj = obj.getPrototype();
    }

    return null;
  }
}
