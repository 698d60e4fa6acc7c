/*
 * Stand-in for libarctrl_hiai.so, the bridge to Huawei's HiAI NPU runtime that HiAiRuntime loads after the SDK's
 * own libraries. The project declares no native method for it (the HiAI depth natives sit in arctrl_depth.c), so
 * this library holds nothing; no NPU is reached.
 */
