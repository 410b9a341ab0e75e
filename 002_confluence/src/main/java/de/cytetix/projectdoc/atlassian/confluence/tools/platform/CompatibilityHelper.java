/*
 * Calls a method by name through reflection, so calling code keeps running when that method is
 * missing from the runtime class. A Builder fixes the method name and, optionally, its parameter
 * types. Each call then looks the method up on the instance's runtime class, makes it accessible
 * and invokes it. executeAndReturnSafely turns a missing or inaccessible method, or a result of an
 * unexpected type, into a supplied default, and execute ignores the first two cases. The public
 * executeAndReturn passes every reflection exception on to its caller.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this helper to implement compatibility in you code with different
 * versions of the Confluence API.
 */
public class CompatibilityHelper
{
  // ********************************* Constants ******************************

  private static final Logger LOG = LoggerFactory
      .getLogger(CompatibilityHelper.class);

  // ********************************* Fields *********************************

  private final String methodName;

  /**
   * Parameter types for the lookup; null means the method is looked up as taking no parameters.
   */
  private final Class<?>[] parameters;

  // **************************** Initialization ******************************

  private CompatibilityHelper(final Builder builder)
  {
    this.methodName = builder.methodName;
    this.parameters = builder.parameters;
  }

  // ****************************** Inner Classes *****************************

  public static final class Builder
  {
    private final String methodName;

    private Class<?>[] parameters;

    private Builder(final String methodName)
    {
      this.methodName = methodName;
    }

    public Builder with(final Class<?>[] parameters)
    {
      // Copies the array, so later edits to the caller's array do not change the lookup; a null
      // array fails here with a NullPointerException.
      this.parameters = Arrays.copyOf(parameters, parameters.length);
      return this;
    }

    /**
     * Entry point for Builder.a(name).with(types).build(), where with may be left out for a method
     * without parameters.
     */
    public static Builder a(final String methodName)
    {
      return new Builder(methodName);
    }

    public CompatibilityHelper build()
    {
      return new CompatibilityHelper(this);
    }
  }

  // ********************************* Methods ********************************

  public <T> T executeAndReturnSafely(final Object instance,
      final T defaultValue, final Object... arguments)
  {
    final T value;
    try
    {
      final Method method = fetchMethod(instance);
      // The cast is unchecked and cannot fail here because of erasure, so the result's class is
      // tested explicitly below.
      value = (T) executeAndReturn(instance, method, arguments);
      // Keeps the result only if the result's runtime class equals or extends the default's class.
      // A null result or a null default skips this test, so null can be returned.
      if (value != null && defaultValue != null
          && !defaultValue.getClass().isAssignableFrom(value.getClass()))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Failed to execute '{}' with arguments '{}', "
              + "returning default value '{}': returned value is of type '{}'",
              methodName, Arrays.toString(arguments), defaultValue,
              value.getClass());
        }
        return defaultValue;
      }
    }
    catch (final NoSuchMethodException e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Failed to execute '{}' with arguments '{}', "
            + "returning default value '{}': {}", methodName,
            Arrays.toString(arguments), defaultValue, e.getMessage());
      }
      return defaultValue;
    }
    catch (final IllegalAccessException e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Failed to execute '{}' with arguments '{}', "
            + "returning default value '{}': {}", methodName,
            Arrays.toString(arguments), defaultValue, e.getMessage());
      }
      return defaultValue;
    }
    catch (final InvocationTargetException e)
    {
      // An exception thrown by the invoked method itself is not replaced by the default; it is
      // rethrown unchecked with the original as its cause.
      throw new IllegalStateException("Cannot execute '" + methodName
          + "' with arguments '" + Arrays.toString(arguments) + "'.", e);
    }

    return value;
  }

  public Object executeAndReturn(final Object instance,
      final Object... arguments) throws NoSuchMethodException,
      IllegalAccessException, InvocationTargetException
  {
    final Method method = fetchMethod(instance);
    return executeAndReturn(instance, method, arguments);
  }

  public void execute(final Object instance, final Object... arguments)
      throws InvocationTargetException
  {
    try
    {
      final Method method = fetchMethod(instance);
      executeAndReturn(instance, method, arguments);
    }
    catch (final NoSuchMethodException e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Failed to execute '{}' with arguments '{}': {}", methodName,
            Arrays.toString(arguments), e.getMessage());
      }
    }
    catch (final IllegalAccessException e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Failed to execute '{}' with arguments '{}': {}", methodName,
            Arrays.toString(arguments), e.getMessage());
      }
    }
  }

  private static Object executeAndReturn(final Object instance,
      final Method method, final Object... arguments)
      throws IllegalAccessException, InvocationTargetException
  {
    // Lets private and protected methods be called as well as public ones.
    method.setAccessible(true);
    // A null argument array calls the method with no arguments; a call with no varargs passes an
    // empty array, which invoke also accepts for a method without parameters.
    final Object returnedValue = arguments != null ? method.invoke(instance,
        arguments) : method.invoke(instance);
    return returnedValue;
  }

  private Method fetchMethod(final Object instance)
      throws NoSuchMethodException
  {
    // getDeclaredMethod searches only methods declared by the instance's own class, not inherited
    // ones, so a method defined in a superclass raises NoSuchMethodException and
    // executeAndReturnSafely returns the default; the lookup is repeated on every call.
    final Method method = parameters != null ? instance.getClass()
        .getDeclaredMethod(methodName, parameters) : instance.getClass()
        .getDeclaredMethod(methodName);
    return method;
  }
}
