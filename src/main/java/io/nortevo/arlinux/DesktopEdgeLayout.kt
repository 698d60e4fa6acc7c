package io.nortevo.arlinux
