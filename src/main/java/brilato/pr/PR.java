package brilato.pr;

import brilato.structure.Structure;

/**
 * Preference relation
 */
public abstract class PR extends Structure {
}
