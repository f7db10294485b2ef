/*
 * Empty class with no members in the file transfer package.
 */
package com.elrorio.filetransfer;

class UploadFileOperation$1 {
}
