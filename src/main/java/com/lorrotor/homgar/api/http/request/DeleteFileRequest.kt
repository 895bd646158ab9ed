/*
 * Request body holding an array of file paths to delete.
 */
package com.lorrotor.homgar.api.http.request

data class DeleteFileRequest(
    val filePath: Array<String>
)
