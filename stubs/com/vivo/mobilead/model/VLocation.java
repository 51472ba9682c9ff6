// Stand-in for vivo's ad SDK, which no registry serves: only what VivoManager calls.
package com.vivo.mobilead.model;

public class VLocation {
}
