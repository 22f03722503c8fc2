/*
 * Loads the raw switch-position CSV with a fixed schema and tags each reading with whether the
 * position just moved by one. It writes the result as Parquet for AnalyzeSwitchPosition. The
 * conductingEquipment key is built here as region and switch joined by a space.
 */
package ca.torrolin.cisri.spark.experiment.switchposition

import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.ByteType
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.SaveMode
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.hive.HiveContext
import ca.torrolin.cisri.spark.data.{Configuration => DataConfiguration}

/**
	* Import of SwitchPosition.
	*/
object LoadSwitchPosition {
	val sc = new SparkContext(new SparkConf().setAppName("Sandbox"))
	val sqlContext = new HiveContext(sc)

	def main(args: Array[String]) {
		// No header option is set, so every line is read as data and mapped to these four columns
		// by position.
		val schema = StructType(List(
			StructField("subGeographicalRegion", StringType, false),
			StructField("switch", StringType, false),
			StructField("timestamp", IntegerType, false),
			StructField("position", ByteType, false)
		))

    	val switchPosition = sqlContext.read.format("com.databricks.spark.csv")
    		.schema(schema)
    		.load("file:///vagrant/data/SwitchPosition.csv")
    	switchPosition.registerTempTable("switchPosition")

    	// LAG takes the previous position of the same switch in timestamp order. The first reading
    	// of a switch has a null LAG, so IN yields null and IF gives false. For example, positions
    	// 0, 1, 1, 0 give false, true, false, true, while a jump from 0 to 2 gives false.
    	val switchPositionChange = sqlContext.sql(
    		"""
    		SELECT
    			concat(subGeographicalRegion, ' ', switch) AS conductingEquipment
    		, timestamp
    		, position
   			, IF(position - LAG(position) OVER (PARTITION BY subGeographicalRegion, switch ORDER BY timestamp) IN (1, -1), true, false) AS positionChange
    		FROM switchPosition""").coalesce(4)
    	// coalesce(4) above caps the output at four partitions, so at most four part files are
    	// written.
    	switchPositionChange.write.mode(SaveMode.Overwrite).parquet(s"${DataConfiguration.EXPERIMENT_PATH}/SwitchPosition.parquet")
	}
}
