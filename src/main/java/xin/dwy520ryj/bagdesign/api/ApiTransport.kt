package xin.dwy520ryj.bagdesign.api

// 网络/传输故障：timeout=true 表示超时或中断。
class ApiTransport(val timeout: Boolean, cause: Throwable? = null) : Exception(cause)
