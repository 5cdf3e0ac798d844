package JavaAPI;

/**
 * Closes the gateway's open batch of one terminal (its ECR number); the receipt carries the
 * batch's bank totals.
 */
public class BatchClose extends Transaction
{
	public BatchClose( String ecrNumber )
	{
		super( "batchclose" );
		set( "ecr_number", ecrNumber );
	}
}
