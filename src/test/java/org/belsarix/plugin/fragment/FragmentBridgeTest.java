/*
 * Checks FragmentBridge.call against a script that inherits one method from its prototype. A
 * returned Java object comes back unwrapped, and a function returning nothing or a missing name
 * gives null. A JavaScript throw surfaces as JavaScriptException.
 */
package org.belsarix.plugin.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.mozilla.javascript.JavaScriptException;

public class FragmentBridgeTest extends ScriptTest {
  @Test
  public void callUnwrapsResultsGivesNullForNoneAndLetsExceptionsThrough() {
    var bridge = fragment("var proto = { inherited: function () { return new java.lang.StringBuilder('proto'); } };"
        + " var script = Object.create(proto);"
        + " script.nothing = function () {};"
        + " script.fails = function () { throw new Error('no'); };"
        + " new JsFragment(script)").bridge;
    // The result type is taken from the assignment target, so the inherited method's StringBuilder
    // arrives as itself.
    StringBuilder wrapped = bridge.call("inherited");
    assertEquals("proto", wrapped.toString());
    assertNull(bridge.call("nothing"));
    assertNull(bridge.call("missing"));
    assertThrows(JavaScriptException.class, () -> bridge.call("fails"));
  }
}
