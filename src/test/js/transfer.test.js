// Runs the page script as Downloads calls it, in a fake page whose fetch answers with bytes made here.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const vm = require("node:vm");

const script = fs.readFileSync(__dirname + "/../../main/assets/transfer.js", "utf8").trim();

function page(fetch) {
    const listeners = [];
    const window = {
        addEventListener: (type, listener) => listeners.push(listener),
        removeEventListener: (type, listener) => listeners.splice(listeners.indexOf(listener), 1),
        post: (event) => listeners.slice().forEach((listener) => listener(event)),
    };
    return {window, context: vm.createContext({window, fetch, btoa})};
}

// Plays the app: waits for each message and answers a data chunk with "next", as Downloads does.
function connect(window, id) {
    const received = [];
    return new Promise((resolve) => {
        const port = {
            postMessage(data) {
                received.push(data);
                if (data.startsWith("data:")) setImmediate(() => port.onmessage({data: "next"}));
            },
            close: () => resolve(received),
        };
        window.post({data: "other", ports: [{}]});
        window.post({data: id, ports: [port]});
    });
}

test("streams the link as data chunks within the app's cap, then done", async () => {
    const bytes = Buffer.alloc(70000, 0).map((_, i) => i % 251);
    let asked;
    const {window, context} = page(async (url) => { asked = url; return new Response(bytes); });
    assert.strictEqual(vm.runInContext(script + '("https://chat-site.example/f.bin","id-1")', context), true);
    const received = await connect(window, "id-1");
    assert.strictEqual(asked, "https://chat-site.example/f.bin");
    assert.strictEqual(received.pop(), "done");
    assert.strictEqual(received.length, 3);
    received.forEach((chunk) => assert.ok(chunk.startsWith("data:") && chunk.length <= 44000));
    assert.deepStrictEqual(Buffer.concat(received.map((chunk) => Buffer.from(chunk.slice(5), "base64"))), bytes);
});

test("a failed read ends with a message that is not a data chunk", async () => {
    const {window, context} = page(async () => new Response("gone", {status: 404}));
    vm.runInContext(script + '("https://chat-site.example/f.bin","id-2")', context);
    const received = await connect(window, "id-2");
    assert.strictEqual(received.length, 1);
    assert.ok(!received[0].startsWith("data:"));
});
