/*
 * Reads the switch-position and conducting-equipment Parquet tables that the two load jobs write,
 * registers them as temporary tables and prints four summaries. The summaries are the row count
 * per positionChange value, the change count per conducting equipment, the switch and position
 * counts per type_appareil, and the change count per pair of derived noUsagePoint and multiLine
 * flags. Both tables must be registered before any query runs, because the SQL refers to them by
 * name.
 */
package ca.torrolin.cisri.spark.experiment.switchposition

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.hive.HiveContext
import ca.torrolin.cisri.spark.data.{Configuration => DataConfiguration}

/**
	* Analyze changes in SwitchPosition.
	*/
object AnalyzeSwitchPosition {
	val sc = new SparkContext(new SparkConf().setAppName("Sandbox"))
	val sqlContext = new HiveContext(sc)

	def main(args: Array[String]) {
		val switchPosition = sqlContext.read.parquet(s"${DataConfiguration.EXPERIMENT_PATH}/SwitchPosition.parquet")
		switchPosition.registerTempTable("switchPosition")
		
		// TODO Those not referenced in ConductingEquipment

		val conductingEquipment = sqlContext.read.parquet(s"${DataConfiguration.EXPERIMENT_PATH}/ConductingEquipment.parquet")
		conductingEquipment.registerTempTable("conductingEquipment")

		sqlContext.sql( 
	 		""" 
	 			SELECT
	 				positionChange
	 			, COUNT(*)
	 			FROM switchPosition
	 			GROUP BY positionChange""").show()

		sqlContext.sql( 
	 		""" 
	 			SELECT
	 				conductingEquipment
	 			, COUNT(*) AS positionChanges
	 			FROM switchPosition
	 			WHERE positionChange = true
	 			GROUP BY conductingEquipment
	 			ORDER BY positionChanges DESC""").show()

	 	// The left outer join keeps positions whose equipment has no match, and these fall into a
	 	// null type_appareil group. show(100) prints up to 100 groups rather than the default 20.
	 	sqlContext.sql(
	 		"""
	 			SELECT
	 				type_appareil
	 			, COUNT(DISTINCT switchPosition.conductingEquipment) AS switches
	 			, COUNT(*) AS positions
	 			FROM switchPosition
	 			LEFT OUTER JOIN conductingEquipment ON switchPosition.conductingEquipment = conductingEquipment.conductingEquipment
	 			GROUP BY type_appareil
	 			ORDER BY type_appareil""").show(100)

	 	// For unmatched equipment, nb_point and nb_client are null, so each comparison is null and
	 	// IF returns false for both flags. For example, nb_point 1 with nb_client 0 gives
	 	// noUsagePoint true.
	 	val positionChangeType = sqlContext.sql(
	 		"""
				SELECT
					switchPosition.conductingEquipment
				, switchPosition.timestamp
				, IF (conductingEquipment.nb_point = 1 AND conductingEquipment.nb_client = 0, true, false) AS noUsagePoint
				, IF (conductingEquipment.nb_line > 1, true, false) AS multiLine
				FROM switchPosition
				LEFT OUTER JOIN conductingEquipment ON switchPosition.conductingEquipment = conductingEquipment.conductingEquipment
				WHERE positionChange = true""")
	 	positionChangeType.groupBy("noUsagePoint", "multiLine").count().show()
	}
}
