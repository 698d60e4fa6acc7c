package io.nortevo.arlinux;

// Shizuku user service that turns on wireless debugging pairing; Shizuku calls destroy by its
// fixed id.
interface IShizukuAdbBootstrap {
    int startPairing(String serviceName, String password) = 1;
    void stopPairing() = 2;
    void destroy() = 16777114;
}
