package com.ralrovan.nuogameentry;

/**
 * The local user id and the name of the voice channel joined; channel starts null.
 */
class VoipChannelConfig
{
  public int localUid = 0;
  public String channel = null;
}
