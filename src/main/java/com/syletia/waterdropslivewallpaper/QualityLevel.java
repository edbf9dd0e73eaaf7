/*
 * Immutable quality settings; the constructor sets the render rate to the same value as the
 * simulation rate.
 */
package com.syletia.waterdropslivewallpaper;

final class QualityLevel {
	public final int gridSize;
	public final int renderFps;
	public final int simulationFps;

	public QualityLevel(int gridSize, int simulationFps) {
		super();
		this.gridSize = gridSize;
		this.simulationFps = simulationFps;
		this.renderFps = simulationFps;
	}
}
