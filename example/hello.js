// The example: one fragment from new JsFragment, one from FragmentBridgeManager.createFragment,
// both added to the activity, which then pauses, resumes and is recreated. It returns the text
// each fragment's view shows and the hooks that ran, before and after recreate.
importClass(Packages.org.belsarix.plugin.fragment.JsFragment);
importClass(Packages.org.belsarix.plugin.fragment.FragmentBridgeManager);
importClass(Packages.android.widget.TextView);

function hooks(name) {
  var script = { name: name, ran: [] };
  ["onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"].forEach(function (hook) {
    script[hook] = function () { this.ran.push(hook); };
  });
  script.onCreateView = function (inflater, container) {
    this.ran.push("onCreateView");
    var view = new TextView(container.getContext());
    view.setText("Hello from " + this.name);
    return view;
  };
  return script;
}

function report(when) {
  var fragments = controller.get().getSupportFragmentManager().getFragments();
  var lines = [];
  for (var i = 0; i < fragments.size(); i++) {
    var fragment = fragments.get(i);
    lines.push(when + ": " + fragment.get("name") + " shows \"" + fragment.getView().getText()
        + "\", restored: " + fragment.isRestored + ", hooks: " + fragment.get("ran").splice(0).join(" "));
  }
  return lines.join("\n");
}

activity.getSupportFragmentManager().beginTransaction()
    .add(Packages.android.R.id.content, new JsFragment(hooks("new JsFragment")))
    .add(Packages.android.R.id.content, FragmentBridgeManager.createFragment(hooks("createFragment")))
    .commitNow();
controller.pause().resume();
var before = report("before recreate");
controller.recreate();
before + "\n" + report("after recreate");
