package xin.dwy520ryj.bagdesign.api

// HTTP 状态码与原始响应体
class ApiResponse(val statusCode: Int, val data: ByteArray)
