-- Loads JASPA into an H2 database: RUNSCRIPT FROM 'classpath:/es/valtavia/jaspa/h2/jaspa_h2.sql'

-- Functions
CREATE ALIAS IF NOT EXISTS AddGeometryColumn FOR "es.valtavia.jaspa.h2.H2SQLEx.addGeometryColumn";
CREATE ALIAS IF NOT EXISTS ST_Buffer FOR "es.valtavia.jaspa.h2.H2SQLEx.ST_Buffer";
CREATE ALIAS IF NOT EXISTS ST_Distance_Spheroid FOR "es.valtavia.jaspa.h2.H2SQLEx.ST_Distance_Spheroid";
CREATE ALIAS IF NOT EXISTS ST_MakePolygon FOR "es.valtavia.jaspa.h2.H2SQLEx.ST_MakePolygon";
CREATE ALIAS IF NOT EXISTS ST_Length2D_Spheroid FOR "es.valtavia.jaspa.h2.H2SQLEx.ST_Length2D_Spheroid";
CREATE ALIAS IF NOT EXISTS ST_Length3D_Spheroid FOR "es.valtavia.jaspa.h2.H2SQLEx.ST_Length3D_Spheroid";
CREATE ALIAS IF NOT EXISTS GeometryType FOR "es.valtavia.jaspa.SQL.GeometryType";
CREATE ALIAS IF NOT EXISTS ST_SRID FOR "es.valtavia.jaspa.SQL.ST_SRID";
CREATE ALIAS IF NOT EXISTS ST_CoordDim FOR "es.valtavia.jaspa.SQL.ST_CoordDim";

-- Aggregates
CREATE AGGREGATE IF NOT EXISTS MaxPair FOR "es.valtavia.jaspa.h2.aggregates.Maxpair";
CREATE AGGREGATE IF NOT EXISTS MinPair FOR "es.valtavia.jaspa.h2.aggregates.Minpair";
CREATE AGGREGATE IF NOT EXISTS ST_Accum FOR "es.valtavia.jaspa.h2.aggregates.ST_Accum";
CREATE AGGREGATE IF NOT EXISTS ST_Collect FOR "es.valtavia.jaspa.h2.aggregates.ST_Collect";
CREATE AGGREGATE IF NOT EXISTS ST_Extent FOR "es.valtavia.jaspa.h2.aggregates.ST_Extent";
CREATE AGGREGATE IF NOT EXISTS ST_Extent3D FOR "es.valtavia.jaspa.h2.aggregates.ST_Extent3D";
CREATE AGGREGATE IF NOT EXISTS ST_Last FOR "es.valtavia.jaspa.h2.aggregates.ST_Last";
CREATE AGGREGATE IF NOT EXISTS ST_MakeGeomColl FOR "es.valtavia.jaspa.h2.aggregates.ST_MakeGeomColl";
CREATE AGGREGATE IF NOT EXISTS ST_MakeLine FOR "es.valtavia.jaspa.h2.aggregates.ST_MakeLine";
CREATE AGGREGATE IF NOT EXISTS ST_MemUnion FOR "es.valtavia.jaspa.h2.aggregates.ST_MemUnion";
CREATE AGGREGATE IF NOT EXISTS ST_Polygonize FOR "es.valtavia.jaspa.h2.aggregates.ST_Polygonize";
CREATE AGGREGATE IF NOT EXISTS ST_Union FOR "es.valtavia.jaspa.h2.aggregates.ST_Union";
