/*
 * Prelude each JsConnector runs once before any activity. It offers every bridge the connector
 * registers as cName to activity scripts under its plain name too (cSay as say, cListenFor as
 * listenFor), and defines run(source), which ActivityManager2 calls with one activity's script.
 * When the script returns or throws, run calls cEnd, so the manager loads the next activity.
 */
(function (scope) {
    var bridges = [];
    for (var name in scope) {
        if (/^c[A-Z]/.test(name)) {
            bridges.push(name);
        }
    }
    for (var i = 0; i < bridges.length; i++) {
        var bridge = bridges[i];
        scope[bridge.charAt(1).toLowerCase() + bridge.substring(2)] = scope[bridge];
    }
})(this);

function run(source) {
    try {
        eval(source);
    } finally {
        cEnd();
    }
}
