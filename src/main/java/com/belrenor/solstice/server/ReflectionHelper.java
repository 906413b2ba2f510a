/*
 * Wraps Java reflection so callers can read and write fields, build objects through any declared
 * constructor and invoke methods by name, with access checks switched off on each member found.
 * findField and findMethod start at the object's runtime class and climb through its superclasses,
 * returning the first declared match, so a member declared lower in the hierarchy hides a
 * same-named one higher up. The typed overloads delegate to the untyped ones and then cast the
 * result. Nothing is cached, so every call repeats the lookup.
 */
package com.belrenor.solstice.server;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches hidden framework fields, constructors and methods. Fields and methods are looked up on the
 * object's class and then its superclasses, private ones included.
 */
public class ReflectionHelper
{
	public static Object getField(Object obj, String name) throws NoSuchFieldException, IllegalAccessException
	{
		// A null obj fails with NullPointerException at getClass, before any lookup.
		return findField(obj.getClass(), name).get(obj);
	}

	public static <T> T getField(Object obj, String name, Class<T> type) throws NoSuchFieldException, IllegalAccessException
	{
		// Primitive fields come back boxed, so type must be the wrapper class, such as
		// Integer.class: int.class.cast rejects every value. A null field value passes the cast as
		// null.
		return type.cast(getField(obj, name));
	}

	public static void setField(Object obj, String name, Object value) throws NoSuchFieldException, IllegalAccessException
	{
		findField(obj.getClass(), name).set(obj, value);
	}

	/** Sets the enum field to the constant named so in the field's own enum type. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setEnumField(Object obj, String name, String constant) throws NoSuchFieldException, IllegalAccessException
	{
		Field field = findField(obj.getClass(), name);
		// The field's declared type must be an enum class; Enum.valueOf throws
		// IllegalArgumentException when no constant has exactly that name.
		field.set(obj, Enum.valueOf((Class<Enum>) field.getType(), constant));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object getEnumValue(String className, String constant) throws ClassNotFoundException
	{
		// Class.forName needs the binary name, so a nested enum is written Outer$Inner.
		return Enum.valueOf((Class<Enum>) Class.forName(className), constant);
	}

	public static Object newInstance(String className) throws ClassNotFoundException, NoSuchMethodException,
			InstantiationException, IllegalAccessException, InvocationTargetException
	{
		// Works only when the class declares a constructor with no parameters.
		return newInstance(className, new Class[0], new Object[0]);
	}

	public static Object newInstance(String className, Class[] parameterTypes, Object[] args) throws ClassNotFoundException,
			NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		// Unlike fields and methods, constructors are looked up on the named class alone, since
		// constructors are not inherited; the types must match the declaration exactly.
		Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(parameterTypes);
		constructor.setAccessible(true);
		// An exception thrown by the constructor itself arrives wrapped in
		// InvocationTargetException.
		return constructor.newInstance(args);
	}

	public static Object callMethod(Object obj, String name) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException
	{
		return findMethod(obj.getClass(), name, new Class[0]).invoke(obj);
	}

	public static <T> T callMethod(Object obj, String name, Class<T> resultType) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException
	{
		return resultType.cast(callMethod(obj, name));
	}

	public static Object callMethod(Object obj, String name, String[] parameterClassNames, Object[] args)
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// Each name goes through Class.forName, so primitive parameters cannot be named here:
		// "int" throws ClassNotFoundException.
		Class<?>[] parameterTypes = new Class<?>[parameterClassNames.length];
		for (int i = 0; i < parameterClassNames.length; i++)
			parameterTypes[i] = Class.forName(parameterClassNames[i]);
		// getDeclaredMethod matches types exactly, so a method taking a superclass of the
		// argument's type is not found.
		return findMethod(obj.getClass(), name, parameterTypes).invoke(obj, args);
	}

	private static Field findField(Class<?> cls, String name) throws NoSuchFieldException
	{
		// The walk ends after Object, whose getSuperclass is null.
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
		{
			try
			{
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
				// try the superclass
			}
		}
		// The message names the class the search started from, not the last one tried.
		throw new NoSuchFieldException(cls.getName() + "." + name);
	}

	private static Method findMethod(Class<?> cls, String name, Class<?>[] parameterTypes) throws NoSuchMethodException
	{
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
		{
			try
			{
				Method method = c.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return method;
			}
			catch (NoSuchMethodException e)
			{
				// try the superclass
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + name);
	}
}
