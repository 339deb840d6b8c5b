#!/usr/bin/env python3
"""Stand-in for BigStore's firmware validation (the maker's service): the endpoint
POST /api/v1/validate-fw-ota-installation, plus the validation files BigStore hands out.

The device sends serial_number, part_number, fw_version and a signature (AESUtilsValidation:
Base64 of AES-128-CBC/PKCS5 of serial + part + fw). The device is looked up in the registry file
(bigstore_validation_registry.json, or the file named by BIGSTORE_VALIDATION_REGISTRY) by serial,
part number and firmware version; the answer carries the technician's fiscal code, VAT number,
country and provvedimento, signed the same way, or error_code and error_message.

bigstore.py serves it (register(routes)). Run alone to write a validation file for a registered
device, encoded as AESUtils reads it:
    python3 stubs/bigstore_validation.py file SERIAL_NUMBER > validazione.ini
Crypto goes through the openssl command line (no third-party Python packages)."""
import base64, json, os, subprocess, sys

PATH = "/api/v1/validate-fw-ota-installation"
REGISTRY = os.environ.get("BIGSTORE_VALIDATION_REGISTRY",
                          os.path.join(os.path.dirname(os.path.abspath(__file__)), "bigstore_validation_registry.json"))
# (key, iv) of AESUtilsValidation (signature) and of AESUtils (validation files)
SIGN_KEY = (b"vk7OtaSignKey16!", b"vk7OtaSignIV016!")
FILE_KEY = (b"vk7ValidFileKey!", b"vk7ValidFileIV0!")


def _openssl(data, key, decrypt):
    args = ["openssl", "enc", "-aes-128-cbc", "-K", key[0].hex(), "-iv", key[1].hex()]
    if decrypt:
        args.append("-d")
    r = subprocess.run(args, input=data, capture_output=True)
    if r.returncode:
        raise ValueError(r.stderr.decode(errors="replace").strip())
    return r.stdout


def encrypt(text, key=SIGN_KEY):
    return base64.b64encode(_openssl(text.encode("utf-8"), key, False)).decode("ascii")


def decrypt(b64, key=SIGN_KEY):
    return _openssl(base64.b64decode(b64, validate=True), key, True).decode("utf-8")


def load_registry():
    with open(REGISTRY, encoding="utf-8") as f:
        return json.load(f)["devices"]


def validate(body):
    """Answers one request body (bytes): returns (http status, reply dict)."""
    def error(status, code, message, req=None):
        reply = {"error_code": str(code), "error_message": message}
        if req:
            reply.update({k: req[k] for k in ("serial_number", "part_number", "fw_version") if req.get(k)})
        return status, reply

    try:
        req = json.loads(body.decode("utf-8"))
        serial, part, fw, signature = (req[k] for k in ("serial_number", "part_number", "fw_version", "signature"))
        if not all(isinstance(v, str) and v for v in (serial, part, fw, signature)):
            raise ValueError("empty field")
    except (ValueError, KeyError, TypeError, AttributeError):
        return error(400, 1, "richiesta non valida")
    try:
        signed_ok = decrypt(signature) == serial + part + fw
    except ValueError:
        signed_ok = False
    if not signed_ok:
        return error(403, 2, "firma della richiesta non valida", req)
    devices = [d for d in load_registry() if d["serial_number"] == serial]
    if not devices:
        return error(404, 3, "dispositivo non registrato", req)
    device = next((d for d in devices if d["part_number"] == part), None)
    if device is None:
        return error(404, 4, "part number non corrispondente", req)
    if device["fw_version"] != fw:
        return error(409, 5, "versione firmware non prevista per il dispositivo", req)
    return 200, {
        "serial_number": serial,
        "part_number": part,
        "fw_version": fw,
        "signature": encrypt(serial + part + fw),
        "fiscal_code": device["fiscal_code"],
        "vat_number": device["vat_number"],
        "country_code": device["country_code"],
        "provvedimento": device["provvedimento"],
    }


def register(routes):
    routes[PATH] = validate


def validation_file(serial):
    """Text of a validation file for a registered device (ValidationFile JSON, AESUtils encoding)."""
    device = next((d for d in load_registry() if d["serial_number"] == serial), None)
    if device is None:
        raise SystemExit("dispositivo non registrato: " + serial)
    content = json.dumps({"serial_number": serial, "installed_version": device["fw_version"],
                          "notification": device["provvedimento"]})
    return encrypt(content, FILE_KEY)


if __name__ == "__main__":
    if len(sys.argv) != 3 or sys.argv[1] != "file":
        raise SystemExit(__doc__)
    print(validation_file(sys.argv[2]))
