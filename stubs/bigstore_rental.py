#!/usr/bin/env python3
"""Stand-in for BigStore's rental (noleggio operativo) licence service (the maker's service): the
endpoints POST /api/v1/android-device/check-status and POST /api/v1/android-device/status.

This is a licence check and it stays in force: the stand-in never frees a device. A well-formed,
correctly signed check-status gets device_status "2" (NOHelper.StatusBlocked); a status report is
refused (409). A bad signature gets 403 and a malformed request 422, as NOHTTPUtils reads them.

The signature (NOAESUtils) is Base64 of IV(16 bytes) + AES-128-CBC/PKCS5 of serial_number +
part_number with the rental key; it is checked by decrypting with the openssl command line.
bigstore.py serves these routes (register(routes))."""
import base64, json, subprocess

CHECK_STATUS = "/api/v1/android-device/check-status"
STATUS = "/api/v1/android-device/status"
KEY = bytes.fromhex("a78dc9c8242e1d14c7ccc3f66abce75a")  # NOAESUtils key
STATUS_BLOCKED = "2"


def decrypt(b64):
    raw = base64.b64decode(b64, validate=True)
    if len(raw) < 32:
        raise ValueError("signature too short")
    r = subprocess.run(["openssl", "enc", "-d", "-aes-128-cbc", "-K", KEY.hex(), "-iv", raw[:16].hex()],
                       input=raw[16:], capture_output=True)
    if r.returncode:
        raise ValueError(r.stderr.decode(errors="replace").strip())
    return r.stdout.decode("utf-8")


def _signed_request(body, fields):
    """(request, None) when body is a signed request with the given fields, else (None, (status, reply))."""
    try:
        req = json.loads(body.decode("utf-8"))
        values = [req[k] for k in fields + ("signature",)]
        # the part number may be empty (a device without the part number property)
        if not all(isinstance(v, str) for v in values) or not req["serial_number"] or not req["signature"]:
            raise ValueError("empty field")
    except (ValueError, KeyError, TypeError, AttributeError):
        return None, (422, {"message": "richiesta non valida"})
    try:
        ok = decrypt(req["signature"]) == req["serial_number"] + req["part_number"]
    except (ValueError, UnicodeDecodeError):
        ok = False
    if not ok:
        return None, (403, {"message": "firma non valida"})
    return req, None


def check_status(body):
    req, err = _signed_request(body, ("serial_number", "part_number"))
    if err:
        return err
    return 200, {"device_status": STATUS_BLOCKED}


def send_status(body):
    req, err = _signed_request(body, ("serial_number", "part_number", "status"))
    if err:
        return err
    return 409, {"message": "stato non accettato: dispositivo bloccato dal contratto di noleggio"}


def register(routes):
    routes[CHECK_STATUS] = check_status
    routes[STATUS] = send_status
