package ca.torrolin.cisri.spark.profile

import ca.torrolin.cisri.spark.data.Factors

/**
 * Profile where each usage point follows one of three reference daily demand curves, chosen by its
 * index (usagePointPK % 1000): index 1 takes curve 1, index 2 curve 2, index 3 curve 0, and so on.
 * Each curve is given as (hour, demand) points from hour 0 to hour 24; the demand at the other
 * hours is interpolated linearly between them. Voltage is the one of DefaultProfile.
 */
class InterpolatedProfileByUsagePoint extends DefaultProfile {
  val curves = Array(
    // night: high from evening to early morning
    Array((0, 6.0), (5, 6.0), (7, 1.0), (19, 1.0), (22, 6.0), (24, 6.0)),
    // residential: morning and evening peaks
    Array((0, 1.0), (6, 1.0), (8, 5.0), (10, 2.0), (16, 2.0), (19, 6.0), (22, 2.0), (24, 1.0)),
    // commercial: daytime plateau
    Array((0, 0.5), (7, 0.5), (9, 6.0), (16, 6.0), (18, 1.0), (24, 0.5)))

  override def demandAtDayAndHour( usagePointPK:Long, dayInWeek:Int, hourInDay:Int, rndValue:Float):Float={
    val curve = curves(((usagePointPK % Factors.PowerTransformerFactor) % curves.length).toInt)
    val ((h0, d0), (h1, d1)) = curve.zip(curve.tail).find(_._2._1 > hourInDay).get
    // rndValue adds noise; the demand is never negative
    math.max(0.0, d0 + (d1 - d0) * (hourInDay - h0) / (h1 - h0) + rndValue).toFloat
  }

}
