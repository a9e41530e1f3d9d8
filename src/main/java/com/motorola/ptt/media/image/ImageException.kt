package com.motorola.ptt.media.image

/**
 * Exception class for an image
 */
class ImageException constructor(errorMessage: String) : Exception(errorMessage)
