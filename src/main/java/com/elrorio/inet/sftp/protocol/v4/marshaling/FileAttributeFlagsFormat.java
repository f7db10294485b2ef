/*
 * Converts between the SFTP v4 attribute flags word and a FileAttributeFlags object that holds one
 * boolean per attribute. parse tests each of nine masks against the int, so bits outside those
 * masks are not kept in the result. format starts from zero and folds each boolean into the word
 * through the matching mask. The class has only static methods and a private constructor, so it is
 * never instantiated.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_ACCESSTIME;
import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_ACL;
import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_CREATETIME;
import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_EXTENDED;
import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_MODIFYTIME;
import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_OWNERGROUP;
import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_PERMISSIONS;
import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_SIZE;
import static com.elrorio.inet.sftp.protocol.v4.marshaling.FileAttributeFlagsFormat$Mask.SSH_FILEXFER_ATTR_SUBSECOND_TIMES;

import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributeFlags;
import com.elrorio.util.NullCheck;

public class FileAttributeFlagsFormat {

	private FileAttributeFlagsFormat() {
	}

	/**
	 * Argument order must match the FileAttributeFlags constructor: size, permissions, access,
	 * create and modify time, ACL, owner/group, subsecond times, then extended.
	 */
	public static FileAttributeFlags parse(int data) {
		return new FileAttributeFlags(SSH_FILEXFER_ATTR_SIZE.presentIn(data)
				, SSH_FILEXFER_ATTR_PERMISSIONS.presentIn(data)
				, SSH_FILEXFER_ATTR_ACCESSTIME.presentIn(data)
				, SSH_FILEXFER_ATTR_CREATETIME.presentIn(data)
				, SSH_FILEXFER_ATTR_MODIFYTIME.presentIn(data)
				, SSH_FILEXFER_ATTR_ACL.presentIn(data)
				, SSH_FILEXFER_ATTR_OWNERGROUP.presentIn(data)
				, SSH_FILEXFER_ATTR_SUBSECOND_TIMES.presentIn(data)
				, SSH_FILEXFER_ATTR_EXTENDED.presentIn(data));
	}

	public static int format(FileAttributeFlags input) {
		String sessionTag = FileAttributesCodec.getSessionTag();
		// Starting from zero means only flags that set() turns on appear in the result. Each call
		// returns the updated word, which must be assigned back because the int is passed by
		// value.
		int output = 0;
		output = SSH_FILEXFER_ATTR_SIZE.set(input.sizeAttributePresent, output);
		output = SSH_FILEXFER_ATTR_PERMISSIONS.set(input.permissionsAttributePresent, output);
		output = SSH_FILEXFER_ATTR_ACCESSTIME.set(input.accessTimeAttributePresent, output);
		output = SSH_FILEXFER_ATTR_CREATETIME.set(input.createTimeAttributePresent, output);
		output = SSH_FILEXFER_ATTR_MODIFYTIME.set(input.modifyTimeAttributePresent, output);
		output = SSH_FILEXFER_ATTR_ACL.set(input.aclAttributePresent, output);
		output = SSH_FILEXFER_ATTR_OWNERGROUP.set(input.ownerGroupAttributesPresent, output);
		output = SSH_FILEXFER_ATTR_SUBSECOND_TIMES.set(input.subsecondTimesPresent, output);
		output = SSH_FILEXFER_ATTR_EXTENDED.set(input.extendedAttributesPresent, output);
		if (NullCheck.getState() != null) {
			FileAttributesCodec.setSessionTag("");
		}
		// For example, with only sizeAttributePresent true, output holds just whatever bits
		// SSH_FILEXFER_ATTR_SIZE.set adds for true.
		return output;
	}
}
