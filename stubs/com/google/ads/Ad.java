// Stand-in for the outside ad SDK, for running here; not the real library.
package com.google.ads;

public interface Ad {
}
