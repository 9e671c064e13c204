package com.ralrovan.nuogameentry;

/**
 * Plain holder pairing a string with an index; text starts null.
 */
class IndexedText
{
  public int index = 0;
  public String text = null;
}
