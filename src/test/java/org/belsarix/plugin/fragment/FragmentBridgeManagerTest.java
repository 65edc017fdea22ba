/*
 * Checks the static bridge registry. Fragments from the JsFragment constructor and from
 * createFragment both get a bridge found under their "id" argument, and removing one fragment
 * leaves the other in place. generateId hands out consecutive ids, and getCurrentId returns the
 * last one without advancing. One bridge can sit under two ids, and clearBridges empties
 * everything.
 */
package org.belsarix.plugin.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FragmentBridgeManagerTest extends ScriptTest {
  @Test
  public void registryFindsAndRemovesBridgesByIdFragmentAndBridge() {
    var made = add(fragment("new JsFragment(hooks('made'))"));
    var created = add(fragment("FragmentBridgeManager.createFragment(hooks('created'))"));
    var madeId = made.requireArguments().getInt("id");
    var createdId = created.requireArguments().getInt("id");
    assertSame(made.bridge, FragmentBridgeManager.getBridge(made));
    assertSame(created.bridge, FragmentBridgeManager.getBridge(created));
    FragmentBridgeManager.removeBridge(made);
    assertNull(FragmentBridgeManager.getBridge(madeId));
    assertSame(created.bridge, FragmentBridgeManager.getBridge(createdId));

    var id = FragmentBridgeManager.generateId();
    assertEquals(id, FragmentBridgeManager.getCurrentId());
    // Reading getCurrentId did not advance the counter, so the next generated id is exactly one
    // more.
    assertEquals(id + 1, FragmentBridgeManager.generateId());
    var bridge = new FragmentBridge(id, scope);
    FragmentBridgeManager.registerBridge(bridge);
    FragmentBridgeManager.registerBridge(id + 1, bridge);
    // Removing by bridge clears only the entry under the bridge's own id; the extra registration
    // under id + 1 survives until it is removed by id.
    FragmentBridgeManager.removeBridge(bridge);
    assertNull(FragmentBridgeManager.getBridge(id));
    assertSame(bridge, FragmentBridgeManager.getBridge(id + 1));
    FragmentBridgeManager.removeBridge(id + 1);
    assertNull(FragmentBridgeManager.getBridge(id + 1));
    FragmentBridgeManager.clearBridges();
    assertNull(FragmentBridgeManager.getBridge(createdId));
  }
}
