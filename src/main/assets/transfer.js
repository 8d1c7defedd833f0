/*
 * The page side of a streamed download. Downloads calls it as script + "(url,id)" and waits for true.
 * It then waits for the app's window message whose data is the id and which carries one port, reads
 * the link in the page (a site URL or a blob: URL the page made) and posts it on that port as
 * "data:<base64>" pieces of 32 KB, the first at once and one more for each "next", then "done".
 * A read error posts "error", which the app treats as a failed transfer.
 */
(function (url, id) {
    window.addEventListener("message", function listen(event) {
        if (event.data !== id || !event.ports || event.ports.length !== 1) {
            return;
        }
        window.removeEventListener("message", listen);
        var port = event.ports[0];
        var bytes = null;
        var offset = 0;
        function send() {
            if (offset >= bytes.length) {
                port.postMessage("done");
                port.close();
                return;
            }
            // 32768 bytes make 43692 base64 characters, inside the app's cap of 44000 with the prefix.
            var piece = bytes.subarray(offset, offset + 32768);
            var binary = "";
            offset += piece.length;
            for (var i = 0; i < piece.length; i++) {
                binary += String.fromCharCode(piece[i]);
            }
            port.postMessage("data:" + btoa(binary));
        }
        port.onmessage = function (message) {
            if (message.data === "next" && bytes) {
                send();
            }
        };
        fetch(url, {credentials: "include"}).then(function (response) {
            if (!response.ok) {
                throw new Error("HTTP " + response.status);
            }
            return response.arrayBuffer();
        }).then(function (buffer) {
            bytes = new Uint8Array(buffer);
            send();
        }).catch(function () {
            port.postMessage("error");
            port.close();
        });
    });
    return true;
})
