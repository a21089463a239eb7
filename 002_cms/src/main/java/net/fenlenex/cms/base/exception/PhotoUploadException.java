package net.fenlenex.cms.base.exception;

/**
 * Thrown when a photo cannot be given to a user (a user without a site); only its type carries
 * meaning.
 */
public class PhotoUploadException extends Exception {
}
