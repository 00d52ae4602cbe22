// Stand-in for Folia's RegionizedServer: only its presence is checked. The stand-in server hides it
// from the plug-in unless it runs in Folia mode.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
