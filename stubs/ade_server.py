#!/usr/bin/env python3
"""Stand-in for the Agenzia delle Entrate telematic service of the RT devices (apid-ivaservizi
.agenziaentrate.gov.it): HTTPS on 127.0.0.1 with pki/ade-server.crt, device certificate required
(issued by pki/ca.crt, serial number in its CN). The app's URL settings point at its paths:
    DISPOSITIVI_URL          https://127.0.0.1:PORT/v1/dispositivi/                  AttivazioneDispositivo
    EVENTO_URL               https://127.0.0.1:PORT/v1/dispositivi/evento/           EventoDispositivo
    CORRISPETTIVI_URL        https://127.0.0.1:PORT/v1/dispositivi/corrispettivi/    DatiCorrispettivi
    LOTTERIA_URL             https://127.0.0.1:PORT/v1/dispositivi/lotteria/corrispettivi/     DatiLotteria
    LOTTERIA_ISTANTANEA_URL  https://127.0.0.1:PORT/v1/dispositivi/lotteria/rilascioCodici/    RichiestaCodiciLotteria

    python3 stubs/ade_server.py PORT [--signer NAME]     (PORT 0: a free port)
prints "LISTENING <port>" once it accepts connections. --signer names the pki/NAME.crt/.key pair
the receipts are signed with (default ade-sign, issued by the test CA).

Each POSTed XML (the element at the right of each path is its expected root) is checked: well
formed, the expected root element, IdDispositivo equal to the certificate's serial number, a
Progressivo for takings and lottery documents, a Quantita (1..50) for instant lottery codes.
Answers (ns2:Esito, signed as an enveloped XML signature: exclusive c14n, SHA-256, RSA-SHA256,
signer certificate in KeyInfo):
    200  accepted: IdOperazione, IdDispositivo, Progressivo, DataOraRicezione; for instant lottery
         codes one Codice per code asked, encrypted (RSA PKCS#1 v1.5) with the device's public key
    406  rejected: the errors found (Errori/Errore with Codice, Descrizione)
    409  a Progressivo of the same device and kind already received
    404  unknown path
"""
import base64, hashlib, os, secrets, ssl, subprocess, sys, tempfile, threading
import xml.etree.ElementTree as ET
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

PKI = os.path.join(os.path.dirname(os.path.abspath(__file__)), "pki")
DSIG = "http://www.w3.org/2000/09/xmldsig#"
ESITO_NS = "http://ivaservizi.agenziaentrate.gov.it/docs/xsd/esito/v1.0"
KINDS = {
    "/v1/dispositivi": "AttivazioneDispositivo",
    "/v1/dispositivi/evento": "EventoDispositivo",
    "/v1/dispositivi/corrispettivi": "DatiCorrispettivi",
    "/v1/dispositivi/lotteria/corrispettivi": "DatiLotteria",
    "/v1/dispositivi/lotteria/rilascioCodici": "RichiestaCodiciLotteria",
}
NEEDS_PROGRESSIVO = ("DatiCorrispettivi", "DatiLotteria")
CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

received = set()  # (serial, kind, progressivo)
lock = threading.Lock()
signer = "ade-sign"


def openssl(args, data=None):
    r = subprocess.run(["openssl"] + args, input=data, capture_output=True)
    if r.returncode:
        raise ValueError(r.stderr.decode(errors="replace").strip())
    return r.stdout


def local(tag):
    return tag.rsplit("}", 1)[-1]


def find(root, name):
    for e in root.iter():
        if local(e.tag) == name:
            return (e.text or "").strip()
    return None


def sign(body_start, body_inner, body_end):
    """The receipt: body_start + body_inner + Signature + body_end, where body_start + body_inner +
    body_end is already in canonical (exclusive c14n) form."""
    canon = (body_start + body_inner + body_end).encode("utf-8")
    digest = base64.b64encode(hashlib.sha256(canon).digest()).decode()
    signed_info = ('<SignedInfo><CanonicalizationMethod Algorithm="http://www.w3.org/2001/10/xml-exc-c14n#">'
                   '</CanonicalizationMethod><SignatureMethod Algorithm="http://www.w3.org/2001/04/xmldsig-more#rsa-sha256">'
                   '</SignatureMethod><Reference URI=""><Transforms><Transform Algorithm="http://www.w3.org/2000/09/'
                   'xmldsig#enveloped-signature"></Transform><Transform Algorithm="http://www.w3.org/2001/10/xml-exc-c14n#">'
                   '</Transform></Transforms><DigestMethod Algorithm="http://www.w3.org/2001/04/xmlenc#sha256">'
                   '</DigestMethod><DigestValue>%s</DigestValue></Reference></SignedInfo>' % digest)
    # SignedInfo on its own, canonical: it carries the dsig namespace of its parent
    canon_si = signed_info.replace("<SignedInfo>", '<SignedInfo xmlns="%s">' % DSIG, 1).encode("utf-8")
    value = base64.b64encode(openssl(["dgst", "-sha256", "-sign", os.path.join(PKI, signer + ".key")], canon_si)).decode()
    cert = openssl(["x509", "-in", os.path.join(PKI, signer + ".crt"), "-outform", "DER"])
    signature = ('<Signature xmlns="%s">%s<SignatureValue>%s</SignatureValue><KeyInfo><X509Data><X509Certificate>'
                 '%s</X509Certificate></X509Data></KeyInfo></Signature>'
                 % (DSIG, signed_info, value, base64.b64encode(cert).decode()))
    return '<?xml version="1.0" encoding="UTF-8"?>\n' + body_start + body_inner + signature + body_end


def receipt(fields, extra=""):
    inner = "".join("<%s>%s</%s>" % (k, escape(str(v)), k) for k, v in fields if v is not None) + extra
    return sign('<ns2:Esito xmlns:ns2="%s">' % ESITO_NS, inner, "</ns2:Esito>")


def encrypt_for(der_cert, text):
    pub = openssl(["x509", "-inform", "DER", "-noout", "-pubkey"], der_cert)
    with tempfile.NamedTemporaryFile(suffix=".pem") as f:
        f.write(pub)
        f.flush()
        return base64.b64encode(openssl(["pkeyutl", "-encrypt", "-pubin", "-inkey", f.name,
                                         "-pkeyopt", "rsa_padding_mode:pkcs1"], text.encode())).decode()


def handle(path, body, der_cert):
    kind = KINDS.get(path.split("?", 1)[0].rstrip("/"))
    if kind is None:
        return 404, "<Errore>percorso sconosciuto</Errore>"
    subject = openssl(["x509", "-inform", "DER", "-noout", "-subject", "-nameopt", "multiline"], der_cert).decode()
    serial = [l.split("=", 1)[1].strip() for l in subject.splitlines() if l.strip().startswith("commonName")][0]
    now = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
    id_op = hashlib.sha256(body + now.encode() + secrets.token_bytes(8)).hexdigest()[:20].upper()

    errors = []
    try:
        root = ET.fromstring(body)
    except ET.ParseError as e:
        root = None
        errors.append(("00001", "XML non valido: %s" % e))
    progressivo = None
    if root is not None:
        if local(root.tag) != kind:
            errors.append(("00002", "documento %s non previsto, atteso %s" % (local(root.tag), kind)))
        id_disp = find(root, "IdDispositivo")
        if id_disp != serial:
            errors.append(("00101", "IdDispositivo %s diverso dal certificato %s" % (id_disp, serial)))
        progressivo = find(root, "Progressivo")
        if kind in NEEDS_PROGRESSIVO and not progressivo:
            errors.append(("00102", "Progressivo mancante"))
        if kind == "RichiestaCodiciLotteria":
            q = find(root, "Quantita") or ""
            if not q.isdigit() or not 1 <= int(q) <= 50:
                errors.append(("00103", "Quantita non valida"))
    if errors:
        extra = "<Errori>%s</Errori>" % "".join("<Errore><Codice>%s</Codice><Descrizione>%s</Descrizione></Errore>"
                                                % (c, escape(d)) for c, d in errors)
        return 406, receipt([("IdOperazione", id_op), ("Esito", "KO"), ("IdDispositivo", serial),
                             ("DataOraRicezione", now)], extra)
    if progressivo:
        with lock:
            if (serial, kind, progressivo) in received:
                return 409, receipt([("IdOperazione", id_op), ("Esito", "DUPLICATO"), ("IdDispositivo", serial),
                                     ("Progressivo", progressivo), ("DataOraRicezione", now)])
            received.add((serial, kind, progressivo))
    extra = ""
    if kind == "RichiestaCodiciLotteria":
        codes = []
        for i in range(int(find(root, "Quantita"))):
            n = int.from_bytes(hashlib.sha256(("%s|%s|%d|%s" % (serial, id_op, i, secrets.token_hex(4))).encode())
                               .digest()[:8], "big")
            code = "".join(CODE_ALPHABET[(n >> (5 * k)) & 31] for k in range(8))
            codes.append("<Codice>%s</Codice>" % encrypt_for(der_cert, code))
        extra = "<Codici>%s</Codici>" % "".join(codes)
    return 200, receipt([("IdOperazione", id_op), ("Esito", "OK"), ("IdDispositivo", serial),
                         ("Progressivo", progressivo), ("DataOraRicezione", now)], extra)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            status, reply = handle(self.path, body, self.connection.getpeercert(binary_form=True))
        except Exception as e:
            status, reply = 500, "<Errore>%s</Errore>" % escape(repr(e))
        data = reply.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/xml")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG"):  # request log on stderr when asked for
            sys.stderr.write("ade: " + fmt % args + "\n")


def serve(port):
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(PKI, "ade-server.crt"), os.path.join(PKI, "ade-server.key"))
    ctx.load_verify_locations(os.path.join(PKI, "ca.crt"))
    ctx.verify_mode = ssl.CERT_REQUIRED
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("LISTENING %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    args = sys.argv[1:]
    if "--signer" in args:
        i = args.index("--signer")
        signer = args[i + 1]
        del args[i:i + 2]
    serve(int(args[0]) if args else 0)
