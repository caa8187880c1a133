package widget

import com.google.gson.annotations.SerializedName

/**
 * Generic API response wrapper
 */
data class APIResponse<T>(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: T?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?
)
