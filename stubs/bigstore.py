#!/usr/bin/env python3
"""Stand-in for BigStore, the maker's HTTPS service (BIGSTORE_URL, https://rchbigstore.com on a
device). One HTTPS server on 127.0.0.1 with the certificate pki/bigstore.crt, which is also the
app's asset ssl/update-server.example.crt (the only certificate the app trusts for BigStore).
A device certificate (pki/device.p12, issued by pki/ca.crt) is asked for but not required.

    python3 stubs/bigstore.py PORT        (PORT 0: a free port)
prints "LISTENING <port>" on stdout once it accepts connections; runs until killed.

Routes: a dict path -> handler, filled by this file (the firmware JSON calls below) and by the
optional modules stubs/bigstore_validation.py and stubs/bigstore_rental.py. Contract of those
modules: they define register(routes), which adds entries
    routes["/api/v1/..."] = handler             (method POST)
    routes[("GET", "/api/v1/...")] = handler    (any other method)
where handler(body) or handler(body, info) takes the request body (bytes) and, if it has a
second parameter, info = {"headers": the request headers, "peercert": the client certificate
in DER or None}; it returns (http status, reply) with reply a dict/list (sent as JSON), str or
bytes. An unknown path gets 404, a handler exception 500.

Firmware JSON calls served here (ITJsonManager): POST /api/v1/init-dgfe, /api/v1/extend-dgfe,
/api/v1/fw-diagnostics. Each needs the device certificate and a signature (Base64 SHA256withRSA
of the fields' dataToSign) made with the key of that certificate, for the serial number in the
certificate's CN; checked with the openssl command line. Missing certificate 401, wrong
signature or serial 403, malformed request 422."""
import base64, hashlib, importlib, inspect, json, os, ssl, subprocess, sys, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PKI = os.path.join(HERE, "pki")
sys.path.insert(0, HERE)

routes = {}
# initialised DGFEs: (serial, number) -> cid
dgfe_registry = {}
lock = threading.Lock()


def _openssl(args, data=None):
    r = subprocess.run(["openssl"] + args, input=data, capture_output=True)
    if r.returncode:
        raise ValueError(r.stderr.decode(errors="replace").strip())
    return r.stdout


def device_check(req, info, data_to_sign):
    """None when req is signed by the client certificate of a device with that serial, else (status, reply)."""
    der = info.get("peercert")
    if not der:
        return 401, {"message": "certificato del dispositivo mancante"}
    subject = _openssl(["x509", "-inform", "DER", "-noout", "-subject", "-nameopt", "multiline"], der).decode()
    cn = [l.split("=", 1)[1].strip() for l in subject.splitlines() if l.strip().startswith("commonName")]
    if not cn or cn[0] != req.get("serial_number"):
        return 403, {"message": "matricola diversa da quella del certificato"}
    try:
        signature = base64.b64decode(req.get("signature") or "", validate=True)
    except ValueError:
        return 403, {"message": "firma non valida"}
    pub = _openssl(["x509", "-inform", "DER", "-noout", "-pubkey"], der)
    with tempfile.TemporaryDirectory() as d:
        for name, content in (("pub.pem", pub), ("sig", signature)):
            with open(os.path.join(d, name), "wb") as f:
                f.write(content)
        r = subprocess.run(["openssl", "dgst", "-sha256", "-verify", os.path.join(d, "pub.pem"),
                            "-signature", os.path.join(d, "sig")], input=data_to_sign.encode(), capture_output=True)
    if r.returncode:
        return 403, {"message": "firma non valida"}
    return None


def _request(body, fields):
    req = json.loads(body.decode("utf-8"))
    if not isinstance(req, dict) or not all(isinstance(req.get(k), str) and req[k] for k in fields):
        raise ValueError("missing field")
    return req


def init_dgfe(body, info):
    try:
        req = _request(body, ("serial_number", "dgfe_number", "dgfe_cid", "dgfe_type", "signature"))
    except (ValueError, UnicodeDecodeError):
        return 422, {"message": "richiesta non valida"}
    s = lambda k: str(req.get(k))
    err = device_check(req, info, s("serial_number") + s("dgfe_number") + s("dgfe_type") + s("dgfe_cid"))
    if err:
        return err
    key = (req["serial_number"], req["dgfe_number"])
    with lock:
        known = dgfe_registry.get(key)
        if known is not None and known != req["dgfe_cid"]:
            return 409, {"message": "DGFE %s gia' inizializzato con un altro supporto" % req["dgfe_number"]}
        dgfe_registry[key] = req["dgfe_cid"]
    code = hashlib.sha256("|".join(s(k) for k in ("serial_number", "dgfe_number", "dgfe_cid", "dgfe_type"))
                          .encode()).hexdigest()[:16].upper()
    return 200, {"serial_number": req["serial_number"], "dgfe_number": req["dgfe_number"],
                 "dgfe_cid": req["dgfe_cid"], "dgfe_type": req["dgfe_type"], "init_code": code}


def extend_dgfe(body, info):
    fields = ("serial_number", "dgfe_number", "dgfe_cid", "dgfe_perc_free_pointer", "dgfe_perc_free_area",
              "dgfe_whole_life", "dgfe_max_pointers", "signature")
    try:
        req = _request(body, fields)
        free_pointer, free_area, max_pointers = (int(req[k]) for k in fields[3:4] + fields[4:5] + fields[6:7])
    except (ValueError, UnicodeDecodeError):
        return 422, {"message": "richiesta non valida"}
    err = device_check(req, info, req["serial_number"] + req["dgfe_number"] + req["dgfe_whole_life"] + req["dgfe_cid"])
    if err:
        return err
    with lock:
        known = dgfe_registry.get((req["serial_number"], req["dgfe_number"]))
    if known is not None and known != req["dgfe_cid"]:
        return 409, {"message": "supporto diverso da quello inizializzato"}
    # an extension is granted when the pointers or the area are nearly used up (below 10% free)
    if min(free_pointer, free_area) >= 10:
        return 422, {"message": "estensione non necessaria", "dgfe_max_pointers": req["dgfe_max_pointers"]}
    return 200, {"serial_number": req["serial_number"], "dgfe_number": req["dgfe_number"],
                 "dgfe_cid": req["dgfe_cid"], "dgfe_max_pointers": str(max_pointers * 2)}


def fw_diagnostics(body, info):
    try:
        req = _request(body, ("serial_number", "version", "signature"))
    except (ValueError, UnicodeDecodeError):
        return 422, {"message": "richiesta non valida"}
    err = device_check(req, info, req["serial_number"] + req["version"])
    if err:
        return err
    data = req.get("data")
    reply = {"serial_number": req["serial_number"], "version": req["version"],
             "records": len(data) if isinstance(data, (list, dict)) else (0 if data is None else 1)}
    if str(req.get("return_response", "")).lower() in ("1", "true", "y", "s"):
        reply["data"] = data
    return 200, reply


routes["/api/v1/init-dgfe"] = init_dgfe
routes["/api/v1/extend-dgfe"] = extend_dgfe
routes["/api/v1/fw-diagnostics"] = fw_diagnostics
for module in ("bigstore_validation", "bigstore_rental"):
    try:
        importlib.import_module(module).register(routes)
    except ImportError as e:
        if e.name != module:
            raise


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self):
        path = self.path.split("?", 1)[0]
        handler = routes.get(path) if self.command == "POST" else None
        handler = handler or routes.get((self.command, path))
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if handler is None:
            status, reply = 404, {"message": "not found"}
        else:
            info = {"headers": self.headers, "peercert": self.connection.getpeercert(binary_form=True)}
            try:
                if len(inspect.signature(handler).parameters) >= 2:
                    status, reply = handler(body, info)
                else:
                    status, reply = handler(body)
            except Exception as e:  # a stand-in bug shows as a server error
                status, reply = 500, {"message": repr(e)}
        if isinstance(reply, (dict, list)):
            data, ctype = json.dumps(reply).encode(), "application/json"
        else:
            data = reply.encode() if isinstance(reply, str) else reply
            ctype = "text/plain; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_POST = do_GET = do_PUT = _serve

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG"):  # request log on stderr when asked for
            sys.stderr.write("bigstore: " + fmt % args + "\n")


def serve(port):
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(PKI, "bigstore.crt"), os.path.join(PKI, "bigstore.key"))
    ctx.load_verify_locations(os.path.join(PKI, "ca.crt"))
    ctx.verify_mode = ssl.CERT_OPTIONAL
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("LISTENING %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    serve(int(sys.argv[1]) if len(sys.argv) > 1 else 0)
