/*
 * Describes a bean to JavaBeans introspection by giving its display name, three read/write
 * properties and optional icons. Every class, property, method and icon name comes from a static
 * string table. Each entry is built at class load by passing a literal through toXorChars and then
 * fromXorChars.
 */
package com.elrorio.inet.ftp;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class FtpBeanInfo extends SimpleBeanInfo {
    
    /**
     * Holds the resolved bean class so the beanClass initializer resolves it only while this is
     * still null.
     */
    static Class beanClassCache;
    private static Class beanClass = (beanClassCache != null) ?
	beanClassCache : (beanClassCache = classForName(fromXorChars(toXorChars(""))));
    private static String
	colorIcon16Name = fromXorChars(toXorChars("")); 
    private static String 
	colorIcon32Name = fromXorChars(toXorChars(""));
    // No monochrome icons are provided.
    private static String 
	monoIcon16Name,
	monoIcon32Name;

    public java.beans.BeanDescriptor getBeanDescriptor() {
	BeanDescriptor descriptor = new BeanDescriptor(beanClass);
	descriptor.setDisplayName(strings[0]);

	return descriptor;
    }

    
    /**
     * Each descriptor takes the property name, the bean class, the getter name and the setter name
     * from the table. If introspection rejects any of them, the stack trace is printed and null is
     * returned instead of an array.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
	try {
	    PropertyDescriptor
			a1 = new PropertyDescriptor(strings[6], beanClass,
										strings[3], strings[5]),
			a2 = new PropertyDescriptor(strings[2], beanClass,
										strings[9], strings[1]),
			a3 = new PropertyDescriptor(strings[4], beanClass,
										strings[8], strings[7]);

	    return new PropertyDescriptor[] { a1, a2, a3 };
	} catch (IntrospectionException ex) {
	    ex.printStackTrace();
	    return null;
	}
    }

    /**
     * Icon types other than the four BeanInfo constants, and null icon names, give null. loadImage
     * comes from SimpleBeanInfo.
     */
    public Image getIcon(int iconType) {
	switch (iconType) {
	case BeanInfo.ICON_COLOR_16x16:
	    return (colorIcon16Name != null)? loadImage(colorIcon16Name) : null;

	case BeanInfo.ICON_COLOR_32x32:
	    return (colorIcon32Name != null)? loadImage(colorIcon32Name) : null;

	case BeanInfo.ICON_MONO_16x16:
	    return (monoIcon16Name != null)? loadImage(monoIcon16Name) : null;

	case BeanInfo.ICON_MONO_32x32:
	    return (monoIcon32Name != null)? loadImage(monoIcon32Name) : null;
	}

	return null;
    }

    /**
     * Rethrowing as an Error lets this be called from a static field initializer, which cannot
     * throw checked exceptions.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException cnfe) {
	    throw new NoClassDefFoundError(cnfe.getMessage());
	}
    }

    

    private static char[] toXorChars(String s) {
	char[] cs = s.toCharArray();

	if (cs.length < 2) cs[0] ^= 0x26;
	return cs;
    }

    // Decodes the characters in place with a repeating five-value XOR key.
    private static String fromXorChars(char[] cs) {
	for (int i = 0, c, l = cs.length; i < l; i++) {
	    // The key repeats every five positions: index 7 gives 7 % 5 = 2, so key 0x0f.
	    switch (i % 5) {
	    case 0: c = 0x25; break;
	    case 1: c = 0x2e; break;
	    case 2: c = 0x0f; break;
	    case 3: c = 0x47; break;
	    default: c = 0x26;
	    }

	    cs[i] ^= (char) c;
	}

	return new String(cs).intern();
    }

    /**
     * Declared after beanClass, but read only inside methods, so it is filled before any lookup.
     */
    private static String[] strings = {
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars(""))
	    };

}
