/*
 * Serves as the JavaScript `this` for a JsFragment's script calls and forwards property access to
 * the fragment's bridge script object instead of its own slots. Reads strip a leading "super$", so
 * such a name resolves to the plain script property. Writes go to the first object in the script's
 * prototype chain that has the name, or else to the script object itself. The fragment's bridge
 * must be set before any property is read or written.
 */
package org.belsarix.plugin.fragment;

import android.util.Log;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class FragmentScriptable extends ScriptableObject {
  private final JsFragment fragment;

  public FragmentScriptable(JsFragment fragment) {
    this.fragment = fragment; 
  }

  @Override
  public String getClassName() {
    return "Fragment";
  }

  @Override
  public Object get(String name, Scriptable start) {
    String methodName = name;
    // Example: "super$onCreate" is looked up as "onCreate", giving the same value a plain read
    // would.
    if (name.startsWith("super$")) {
      methodName = name.substring("super$".length());
    }

    // 沿 js 原型链查找
    Scriptable obj = fragment.bridge.getScriptable();
    while (obj != null) {
      Object ref = ScriptableObject.getProperty(obj, methodName);
      if (ref == Scriptable.NOT_FOUND || ref == null) {
        // 不用特殊处理，有就处理了，没就跳过
      } else {
        Log.d("FragmentBridge", "get: method="+name+", ref="+ref+", owner="+obj.getClass().getName());
        return ref;
      }

      obj = obj.getPrototype();
    }

    // Unmatched names report NOT_FOUND, which JavaScript sees as undefined.
    return Scriptable.NOT_FOUND;
  }

  @Override
  public void put(String name, Scriptable start, Object value) {
    // Names with the prefix are never written, so super$ reads keep resolving to the plain script
    // properties.
    if (name.startsWith("super$")) {
      Log.w("FragmentBridge", "ignore put super$: " + name);
      return;
    }

    Scriptable obj = fragment.bridge.getScriptable();
    while (obj != null) {
      if (hasProperty(obj, name)) {
        ScriptableObject.putProperty(obj, name, value);
        Log.d("FragmentBridge", "put: name=" + name + ", value=" + value + ", owner=" + obj.getClass().getName());
        return;
      }
      obj = obj.getPrototype();
    }

    // 如果都找不到，创建到根对象
    var rootScriptable = fragment.bridge.getScriptable();
    ScriptableObject.putProperty(rootScriptable, name, value);
    Log.d("FragmentBridge", "put: name=" + name + ", value=" + value + ", owner=ROOT");
  }
}
