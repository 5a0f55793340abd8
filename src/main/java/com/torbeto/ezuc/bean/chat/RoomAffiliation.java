package com.torbeto.ezuc.bean.chat;

/**
 * The room affiliation.
 *     
 */
public enum RoomAffiliation {
  /**
   * Constant names are written as-is into XML and toString through name(), so renaming a constant
   * changes that output.
   */
  owner,
  admin,
  member,    //regular member.
  outcast,     //banned from room
  none        //any other situation
}
