#!/usr/bin/env python3
"""Writes the built-in image default.zip (the app's asset) to the path given: a placeholder protocol-4 bundle.

Every member is in its smallest valid form (empty tar archives compressed with zstd, short ids, a launch
profile, guest properties and an empty sudo), so the image holds no guest system. build/prepare.sh runs it into
target/assets, which aapt packs as the app's assets (needs the zstd command). Fixed dates keep the output byte for byte
the same.
"""
import hashlib, json, subprocess, sys, zipfile

empty_tar = subprocess.run(["zstd", "-q", "-c", "--no-check"], input=bytes(1024), stdout=subprocess.PIPE,
                           check=True).stdout
profile = {"id": "yibu", "name": "Yibu", "launch": {
    "executable": "${FILES}/bin/arlinux-exec", "arguments": ["--", "/bin/sh"], "environment": {}}}
members = {
    "rootfs.tar.zst": empty_tar,
    "rootfs-seed-id": b"empty-1\n",
    "gpu-qualcomm.tar.zst": empty_tar,
    "gpu-qualcomm-id": b"empty-1\n",
    "gpu-generic.tar.zst": empty_tar,
    "gpu-generic-id": b"empty-1\n",
    "profile.json": json.dumps(profile, indent=2).encode() + b"\n",
    "guest.properties": b"distributionId=yibu\nrequiredFiles=bin/sh\n",
    "bionicx/sudo": b"",
}
manifest = {"protocol": 4, "distributionId": "yibu", "name": "Yibu", "compositor": "anlabwc",
            "requiredFiles": ["bin/sh"],
            "files": {name: hashlib.sha256(data).hexdigest() for name, data in members.items()}}
with zipfile.ZipFile(sys.argv[1], "w", zipfile.ZIP_DEFLATED) as archive:
    for name, data in [("manifest.json", json.dumps(manifest, indent=2).encode() + b"\n"), *members.items()]:
        archive.writestr(zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0)), data, zipfile.ZIP_DEFLATED)
