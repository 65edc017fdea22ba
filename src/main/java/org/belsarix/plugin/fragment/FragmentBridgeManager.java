/*
 * Keeps a process-wide registry of FragmentBridge objects keyed by integer id, with ids issued
 * from a shared counter that starts at 1. createFragment builds and registers a bridge, then
 * returns a JsFragment made with its no-argument constructor that carries only the id in its
 * arguments. The fragment finds its bridge by that id when it attaches. Lookups and removals by
 * fragment read the same "id" argument.
 */
package org.belsarix.plugin.fragment;

import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Scriptable;

public class FragmentBridgeManager {
  private static final ConcurrentHashMap<Integer, FragmentBridge> bridges = new ConcurrentHashMap<>();

  private static final AtomicInteger ID_GENERATOR = new AtomicInteger(1);

  public static int generateId() {
    return ID_GENERATOR.getAndIncrement();
  }

  public static int getCurrentId() {
    // Reads the last id handed out without reserving one: 0 before any generateId call, 5 once ids
    // 1 to 5 have been issued.
    return ID_GENERATOR.get() - 1;
  }
  
  public static void registerBridge(FragmentBridge bridge) {
    bridges.put(bridge.getId(), bridge);
  }

  public static void registerBridge(int id, FragmentBridge bridge) {
    bridges.put(id, bridge);
  }

  public static JsFragment createFragment(Scriptable scriptable) {
    return createFragment(generateId(), scriptable);
  }

  public static JsFragment createFragment(int id, Scriptable scriptable) {
    FragmentBridge bridge = new FragmentBridge(id, scriptable);
    FragmentBridgeManager.registerBridge(bridge);

    // No bridge is attached here; JsFragment.onAttach looks up the registered bridge by the
    // bundled id.
    JsFragment fragment = new JsFragment();

    var bundle = new Bundle();
    bundle.putInt("id", id);
    fragment.setArguments(bundle);

    return fragment;
  }

  public static FragmentBridge getBridge(int id) {
    return bridges.get(id);
  }

  public static FragmentBridge getBridge(JsFragment fragment) {
    // A fragment without an "id" argument looks up -1, which generateId never issues, so the
    // result is null unless something registered -1 explicitly.
    return FragmentBridgeManager.getBridge(fragment.getArguments().getInt("id", -1));
  }

  public static void removeBridge(JsFragment fragment) {
    removeBridge(fragment.getArguments().getInt("id", -1));
  }

  public static void removeBridge(FragmentBridge bridge) {
    if (bridge == null) {
      return;
    }
    removeBridge(bridge.getId());
  }

  public static void removeBridge(int id) {
    bridges.remove(id);
  }

  public static void clearBridges() {
    bridges.clear();
  }
}
