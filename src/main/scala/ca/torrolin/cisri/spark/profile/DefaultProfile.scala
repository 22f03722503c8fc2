/*
 * Builds demand from the usage point key and voltage from the hour, each shifted by the random
 * value.
 */
package ca.torrolin.cisri.spark.profile

import ca.torrolin.cisri.spark.data.Factors

/**
 * Default Profile for measure generation
 */
class DefaultProfile extends Profile {
  override def demandAtDayAndHour( usagePointPK:Long, dayInWeek:Int, hourInDay:Int, rndValue:Float):Float={
    math.abs(rndValue*(usagePointPK%Factors.PowerTransformerFactor))
  }
  /**
   * Example: rndValue 0 at hour 12 gives 12/2.4 + 113 = 118.
   */
  override def voltageAtDayAndHour( usagePointPK:Long, dayInWeek:Int, hourInDay:Int, rndValue:Float):Float={
    ((rndValue * 2) + ((hourInDay )/2.4) + 113).toFloat
  }

}
