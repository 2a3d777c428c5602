package pelmelix.android.sdk.API.apiv2.strategies.getstrategies

class V2Strategy
