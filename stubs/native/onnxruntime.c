/*
 * Stand-in for libonnxruntime.so, the ONNX Runtime that libarctrl_depth links against. The project declares no
 * native method of its own here (its depth natives sit in arctrl_depth.c), so this library only lets the
 * System.loadLibrary("onnxruntime") calls of ZipDepthProcessor and VulkanDepthTensorBuilder succeed; it runs no model.
 */
