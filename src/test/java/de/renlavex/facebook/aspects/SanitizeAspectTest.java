package de.renlavex.facebook.aspects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SanitizeAspectTest
{
  static class Form
  {
    @Sanitize(length=5)
    String name;
    @Sanitize(length=3, fail=true)
    String code;
  }


  @Test
  public void cleansAndCutsAnnotatedFields()
  {
    Form form = new Form();

    form.name = "  a\u0000b\u0001c\uFFFE  ";
    assertEquals("abc", form.name);

    form.name = " \t ";
    assertNull(form.name);

    form.name = "abcdefgh";
    assertEquals("abcde", form.name);

    // characters outside the Basic Multilingual Plane are kept, and a cut never splits one
    form.name = "a\uD83D\uDE00b";
    assertEquals("a\uD83D\uDE00b", form.name);
    form.name = "abcd\uD83D\uDE00";
    assertEquals("abcd", form.name);
  }

  @Test
  public void refusesTooLongValueWhenFailIsSet()
  {
    Form form = new Form();
    form.code = " ab ";

    try
    {
      form.code = "abcd";
      fail("expected a RuntimeException");
    }
    catch (RuntimeException e) {}

    assertEquals("ab", form.code);
  }
}
