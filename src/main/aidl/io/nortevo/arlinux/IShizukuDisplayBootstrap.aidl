package io.nortevo.arlinux;

// Shizuku user service that starts SystemDisplayServer; Shizuku calls destroy by its fixed id.
interface IShizukuDisplayBootstrap {
    void startDisplay(String hostPackage, String nonce) = 1;
    void destroy() = 16777114;
}
