package com.db.rastreioshare.provider;

import c.i.c.b_2;

/**
 * Declares no members; all behaviour comes from the superclass.
 */
public class GenericFileProvider extends b_2 {
}
