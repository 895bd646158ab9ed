package app.handler;

import java.util.List;

import androidx.camera.core.MeteringPoint;

/**
 * A focus and metering request: the points for auto focus, auto exposure and auto white balance.
 */
public final class MeteringAction {
    public final List<MeteringPoint> afPoints;
    public final List<MeteringPoint> aePoints;
    public final List<MeteringPoint> awbPoints;

    public MeteringAction(List<MeteringPoint> afPoints, List<MeteringPoint> aePoints, List<MeteringPoint> awbPoints) {
        this.afPoints = afPoints;
        this.aePoints = aePoints;
        this.awbPoints = awbPoints;
    }
}
